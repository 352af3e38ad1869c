package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The identity the realm's pooled connections bind as, e.g. rdns "cn=ese,ou=services" under the
 * base DN.
 */
@XmlType(name = "simple-bind")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapSimpleBindEntity {

    /**
     * Comma-separated RDNs relative to the base DN.
     */
    @XmlElement(name = "rdns", required = true)
    private @NotNull String rdns;

    @XmlElement(name = "user-password", required = true)
    private @NotNull String userPassword;

    public @NotNull String getRdns() {
        return rdns;
    }

    public @NotNull String getUserPassword() {
        return userPassword;
    }
}
