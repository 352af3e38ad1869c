package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sql-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlAuthorizationManagerEntity extends AuthorizationManagerEntity implements SuitableForCC {

    /**
     * The name of an sql-realm; null when it names a realm of another type.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @Nullable SqlRealmEntity realmEntity;

    /**
     * Whether the permissions of the user in ${authorization-key} and of the roles in
     * ${authorization-role-key} are granted; both by default.
     */
    @XmlElement(name = "use-authorization-key", defaultValue = "true")
    private @NotNull Boolean useKey = true;

    @XmlElement(name = "use-authorization-role-key", defaultValue = "true")
    private @NotNull Boolean useRoleKey = true;

    public @Nullable SqlRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public boolean isUseKey() {
        return useKey;
    }

    public boolean isUseRoleKey() {
        return useRoleKey;
    }
}
