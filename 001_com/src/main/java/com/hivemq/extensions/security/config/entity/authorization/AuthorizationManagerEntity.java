package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Common part of the authorization managers of a pipeline. The optional name only labels the
 * manager in log messages.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AuthorizationManagerEntity {

    @XmlElement(name = "name")
    private @Nullable String name;

    public @Nullable String getName() {
        return name;
    }
}
