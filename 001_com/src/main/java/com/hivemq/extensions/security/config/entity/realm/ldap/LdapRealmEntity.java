/*
 * Binds an <ldap-realm> element. The LDAP managers refer to it by its inherited name through
 * XmlIDREF.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapRealmEntity extends RealmEntity {

    /**
     * Starts as an empty instance, so the getter never returns null even if <configuration> is not
     * bound.
     */
    @XmlElement(name = "configuration", required = true)
    private @NotNull LdapConfigurationEntity configuration = new LdapConfigurationEntity();

    public @NotNull LdapConfigurationEntity getConfiguration() {
        return configuration;
    }
}
