/*
 * Binds the file-realm element as a RealmEntity subtype whose single nested configuration element
 * is read into a FileConfigurationEntity.
 */
package com.hivemq.extensions.security.config.entity.realm.file;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class FileRealmEntity extends RealmEntity {

    /**
     * Created eagerly, so getConfiguration returns a non-null object even when the configuration
     * element is missing. setConfiguration replaces the whole instance rather than copying values
     * into it.
     */
    @XmlElement(name = "configuration", type = FileConfigurationEntity.class)
    private @NotNull FileConfigurationEntity configuration = new FileConfigurationEntity();

    public @NotNull FileConfigurationEntity getConfiguration() {
        return configuration;
    }

    public void setConfiguration(final @NotNull FileConfigurationEntity configuration) {
        this.configuration = configuration;
    }
}
