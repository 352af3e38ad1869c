/*
 * Binds a <jwt-realm> element. It adds a configuration to the name and enabled flag inherited from
 * RealmEntity.
 */
package com.hivemq.extensions.security.config.entity.realm.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jwt-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtRealmEntity extends RealmEntity {

    /**
     * Pre-filled, so the getter returns an empty configuration rather than null if unmarshalling
     * never sets the field.
     */
    @XmlElement(name = "configuration", required = true)
    private @NotNull JwtConfigurationEntity configuration = new JwtConfigurationEntity();

    public @NotNull JwtConfigurationEntity getConfiguration() {
        return configuration;
    }
}
