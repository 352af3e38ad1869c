package com.hivemq.extensions.security.config.entity.realm.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A JKS keystore holding the client certificate and its private key.
 */
@XmlType(name = "keystore")
@XmlAccessorType(XmlAccessType.NONE)
public class KeystoreEntity {

    /**
     * A relative path is resolved against the extension home when the realm starts.
     */
    @XmlElement(name = "path", required = true)
    private @NotNull String path;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    @XmlElement(name = "private-key-password", required = true)
    private @NotNull String privateKeyPassword;

    public @NotNull String getPath() {
        return path;
    }

    public void setPath(final @NotNull String path) {
        this.path = path;
    }

    public @NotNull String getPassword() {
        return password;
    }

    public @NotNull String getPrivateKeyPassword() {
        return privateKeyPassword;
    }
}
