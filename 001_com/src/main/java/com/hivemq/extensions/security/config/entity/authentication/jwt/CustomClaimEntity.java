package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One <claim> of <custom-claims>: the token must hold the claim with this name and value.
 */
@XmlType(name = "custom-claim")
@XmlAccessorType(XmlAccessType.NONE)
public class CustomClaimEntity {

    @XmlElement(name = "name", required = true)
    private @NotNull String name;

    @XmlElement(name = "value", required = true)
    private @NotNull String value;

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }
}
