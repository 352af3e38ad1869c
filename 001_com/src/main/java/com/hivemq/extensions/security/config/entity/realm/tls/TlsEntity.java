/*
 * JAXB binds a tls element onto these fields, and the field initializers cover anything the XML
 * leaves out. Without those elements, TLS is on, hostname checking is on, and the protocol and
 * cipher suite lists start empty. The getters return the fields themselves.
 */
package com.hivemq.extensions.security.config.entity.realm.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * TLS towards the database of an SQL realm. Empty protocol and cipher suite lists leave the
 * driver's defaults.
 */
@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsEntity {

    /**
     * The initializer supplies true when the enabled element is missing; the same holds for
     * verify-hostname below.
     */
    @XmlElement(name = "enabled", defaultValue = "true")
    private @NotNull Boolean enabled = true;

    @XmlElement(name = "verify-hostname", defaultValue = "true")
    private @NotNull Boolean verifyHostname = true;

    /**
     * The client certificate; absent means no client authentication.
     */
    @XmlElement(name = "keystore")
    private @Nullable KeystoreEntity keyStore;

    /**
     * Absent means the JVM's default trust.
     */
    @XmlElement(name = "truststore")
    private @Nullable TruststoreEntity trustStore;

    /**
     * Each entry is wrapped, as in protocols containing protocol elements, and list order follows
     * the XML order. A missing wrapper keeps the empty list.
     */
    @XmlElementWrapper(name = "protocols")
    @XmlElement(name = "protocol")
    private @NotNull List<String> protocols = new ArrayList<>();

    @XmlElementWrapper(name = "cipher-suites")
    @XmlElement(name = "cipher-suite")
    private @NotNull List<String> cipherSuites = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public boolean verifyHostname() {
        return verifyHostname;
    }

    public @Nullable KeystoreEntity getKeyStore() {
        return keyStore;
    }

    public @Nullable TruststoreEntity getTrustStore() {
        return trustStore;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes are seen by every later reader
     * of this entity.
     */
    public @NotNull List<String> getProtocols() {
        return protocols;
    }

    public @NotNull List<String> getCipherSuites() {
        return cipherSuites;
    }
}
