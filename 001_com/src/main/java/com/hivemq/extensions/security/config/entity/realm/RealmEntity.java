package com.hivemq.extensions.security.config.entity.realm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

/**
 * Common part of every realm. The name is an XML ID, so it must be unique in the document, and
 * the managers' <realm> elements refer to a realm by it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class RealmEntity {

    @XmlID
    @XmlElement(name = "name", required = true)
    private @NotNull String name;

    /**
     * A disabled realm is not started.
     */
    @XmlElement(name = "enabled", defaultValue = "true")
    private @NotNull Boolean enabled = true;

    public @NotNull String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
