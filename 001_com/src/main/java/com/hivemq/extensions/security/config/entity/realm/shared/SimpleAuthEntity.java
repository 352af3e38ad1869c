/*
 * Holds the username and password pair of the basic-auth credentials, bound from a <simple-auth>
 * element.
 */
package com.hivemq.extensions.security.config.entity.realm.shared;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * HTTP basic authentication credentials a realm sends to its token or introspection endpoint.
 */
@XmlType(name = "simple-auth")
@XmlAccessorType(XmlAccessType.NONE)
public class SimpleAuthEntity {

    /**
     * The <username> element maps to the field userName, so the getter is getUserName.
     */
    @XmlElement(name = "username", required = true)
    private @NotNull String userName;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    public @NotNull String getUserName() {
        return userName;
    }

    /**
     * Returned as plain text, exactly as written in the configuration.
     */
    public @NotNull String getPassword() {
        return password;
    }
}
