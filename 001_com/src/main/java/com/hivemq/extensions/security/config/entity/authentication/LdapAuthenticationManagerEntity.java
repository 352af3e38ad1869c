package com.hivemq.extensions.security.config.entity.authentication;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Finds the one entry below clients-rdns (relative to the realm's base DN) whose uid attribute
 * equals ${authentication-key}, optionally of the required object class, and binds as it.
 */
@XmlRootElement(name = "ldap-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    /**
     * The name of an ldap-realm; null when it names a realm of another type.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @Nullable LdapRealmEntity realmEntity;

    @XmlElement(name = "clients-rdns", required = true)
    private @NotNull String clientsRdns;

    @XmlElement(name = "uid-attribute", defaultValue = "uid")
    private @NotNull String uidAttribute = "uid";

    @XmlElement(name = "required-object-class")
    private @Nullable String requiredObjectClass;

    public @Nullable LdapRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public @NotNull String getClientsRdns() {
        return clientsRdns;
    }

    public @NotNull String getUidAttribute() {
        return uidAttribute;
    }

    public @Nullable String getRequiredObjectClass() {
        return requiredObjectClass;
    }
}
