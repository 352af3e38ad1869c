/*
 * Binds the oauth-realm element as a RealmEntity subtype holding one OAuthConfigurationEntity read
 * from its configuration child.
 */
package com.hivemq.extensions.security.config.entity.realm.oauth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "oauth-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class OAuthRealmEntity extends RealmEntity {

    /**
     * Initialized eagerly, so getConfiguration returns non-null even if the configuration element
     * is missing. In that case the endpoint getters on the result return null.
     */
    @XmlElement(name = "configuration", required = true, type = OAuthConfigurationEntity.class)
    private final @NotNull OAuthConfigurationEntity configuration = new OAuthConfigurationEntity();

    public @NotNull OAuthConfigurationEntity getConfiguration() {
        return configuration;
    }
}
