/*
 * JAXB maps the sql-realm element onto this entity, adding a single configuration element to
 * whatever the realm base class binds.
 */
package com.hivemq.extensions.security.config.entity.realm.sql;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The SQL realm.
 */
@XmlRootElement(name = "sql-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class SqlRealmEntity extends RealmEntity {

    /**
     * Starts as a fresh DbConfigurationEntity, so getConfiguration has an object to return even
     * when unmarshalling never sets the field.
     */
    @XmlElement(name = "configuration", required = true)
    private @NotNull DbConfigurationEntity configuration = new DbConfigurationEntity();

    public @NotNull DbConfigurationEntity getConfiguration() {
        return configuration;
    }
}
