package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapAuthorizationManagerEntity extends AuthorizationManagerEntity implements SuitableForCC {

    /**
     * The name of an ldap-realm; null when it names a realm of another type.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @Nullable LdapRealmEntity realmEntity;

    /**
     * Whether the permissions of the user DN in ${authorization-key} and of the role DNs in
     * ${authorization-role-key} are granted; both by default.
     */
    @XmlElement(name = "use-authorization-key", defaultValue = "true")
    private @NotNull Boolean useKey = true;

    @XmlElement(name = "use-authorization-role-key", defaultValue = "true")
    private @NotNull Boolean useRoleKey = true;

    /**
     * True reads the permission entries in the whole subtree below each DN; false (the default)
     * only those the DN's entry references.
     */
    @XmlElement(name = "search-subtree", defaultValue = "false")
    private @NotNull Boolean searchSubtree = false;

    public @Nullable LdapRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public boolean isUseKey() {
        return useKey;
    }

    public boolean isUseRoleKey() {
        return useRoleKey;
    }

    public boolean isSearchSubtree() {
        return searchSubtree;
    }
}
