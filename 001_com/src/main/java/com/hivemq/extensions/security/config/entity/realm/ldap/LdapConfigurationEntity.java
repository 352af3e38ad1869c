package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Where and how an LDAP realm connects: its servers (used round robin), the transport security,
 * the base DN everything else is relative to, and the simple bind of the pooled connections.
 */
@XmlType(name = "ldap-configuration")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapConfigurationEntity {

    /**
     * NONE is plain LDAP, TLS connects over TLS, START_TLS upgrades a plain connection.
     */
    @XmlType(name = "ldap-tls")
    @XmlEnum
    public enum TlsType {
        @XmlEnumValue("none") NONE,
        @XmlEnumValue("tls") TLS,
        @XmlEnumValue("start-tls") START_TLS
    }

    @XmlElementWrapper(name = "servers", required = true)
    @XmlElement(name = "ldap-server", required = true)
    private @NotNull List<LdapServer> servers = new ArrayList<>();

    @XmlElement(name = "tls", defaultValue = "none")
    private @NotNull TlsType tls = TlsType.NONE;

    /**
     * Absent means the JVM's default trust for TLS and START_TLS.
     */
    @XmlElement(name = "tls-trust-store")
    private @Nullable TrustStoreEntity trustStore;

    @XmlElement(name = "base-dn", required = true)
    private @NotNull String baseDn;

    @XmlElement(name = "simple-bind", required = true)
    private @NotNull LdapSimpleBindEntity simpleBindEntity;

    public @NotNull List<LdapServer> getServers() {
        return servers;
    }

    public @NotNull TlsType getTls() {
        return tls;
    }

    public @Nullable TrustStoreEntity getTrustStore() {
        return trustStore;
    }

    public @NotNull String getBaseDn() {
        return baseDn;
    }

    public @NotNull LdapSimpleBindEntity getSimpleBindEntity() {
        return simpleBindEntity;
    }
}
