/*
 * Binds an <sql-authentication-manager> element to the sql realm it names; implementing
 * SuitableForCC lets it also serve a control-center pipeline.
 */
package com.hivemq.extensions.security.config.entity.authentication;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The <realm> text is resolved through XmlIDREF against the unique name that RealmEntity declares
 * as XmlID.
 */
@XmlRootElement(name = "sql-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    /**
     * The name of an sql-realm; null when it names a realm of another type.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    private @Nullable SqlRealmEntity realmEntity;

    /**
     * Callers must check for null before they read any realm settings.
     */
    public @Nullable SqlRealmEntity getRealmEntity() {
        return realmEntity;
    }
}
