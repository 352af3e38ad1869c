package com.hivemq.extensions.security.config.entity.realm.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A JKS truststore holding the certificates the database server is checked against.
 */
@XmlType(name = "truststore")
@XmlAccessorType(XmlAccessType.NONE)
public class TruststoreEntity {

    /**
     * A relative path is resolved against the extension home when the realm starts.
     */
    @XmlElement(name = "path", required = true)
    private @NotNull String path;

    @XmlElement(name = "password")
    private @Nullable String password;

    public @NotNull String getPath() {
        return path;
    }

    public void setPath(final @NotNull String path) {
        this.path = path;
    }

    public @Nullable String getPassword() {
        return password;
    }
}
