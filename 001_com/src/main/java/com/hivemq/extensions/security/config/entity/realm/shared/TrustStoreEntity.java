package com.hivemq.extensions.security.config.entity.realm.shared;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.adapter.PathAdapter;

import java.nio.file.Path;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * For <tls-trust-store type="PKCS12" password="secret">/path/store.p12</tls-trust-store>, the
 * text is the store's path and the attributes its type and password.
 */
@XmlType(name = "tls-trust-store")
@XmlAccessorType(XmlAccessType.NONE)
public class TrustStoreEntity {

    @XmlValue
    @XmlJavaTypeAdapter(PathAdapter.class)
    private @NotNull Path value;

    /**
     * A KeyStore type; JKS when the attribute is absent.
     */
    @XmlAttribute(name = "type")
    private @NotNull String type = "JKS";

    @XmlAttribute(name = "password")
    private @Nullable String password;

    public @NotNull Path getValue() {
        return value;
    }

    public @NotNull String getType() {
        return type;
    }

    public @Nullable String getPassword() {
        return password;
    }
}
