/*
 * Maps an exp-grace element. Its text is an integer grace value, which defaults to 300 or to a
 * value passed to the constructor. Its disconnect-after-expiry attribute defaults to false.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "exp-grace")
@XmlAccessorType(XmlAccessType.NONE)
public class ExpiryGraceEntity {

    @XmlValue
    @NotNull
    private Integer value = 300;

    @XmlAttribute(name = "disconnect-after-expiry")
    @NotNull
    private final Boolean disconnect  = false;

    /**
     * JwtValidationEntity uses this constructor to set its default of 300.
     */
    public ExpiryGraceEntity(final int value) {
        this.value = value;
    }

    /**
     * The no-argument constructor lets JAXB create the object while reading XML, and it keeps the
     * default of 300.
     */
    public ExpiryGraceEntity() {
    }

    public int get() {
        return value;
    }

    public boolean isDisconnect() {
        return disconnect;
    }
}
