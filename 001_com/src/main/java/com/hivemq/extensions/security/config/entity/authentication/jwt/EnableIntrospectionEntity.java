/*
 * Maps an enable-introspection element. Its text is the on/off flag, which defaults to false, and
 * its sampling attribute becomes a percentage that defaults to 1.0. Because the access type is
 * NONE, only the two annotated fields are bound.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "enable-introspection")
@XmlType(name = "enable-introspection")
@XmlAccessorType(XmlAccessType.NONE)
public class EnableIntrospectionEntity {

    @XmlValue
    @NotNull
    private Boolean value = Boolean.FALSE;

    /**
     * When the sampling attribute is missing, it stays at 1.0. The value is stored as written,
     * because nothing in this class limits its range.
     */
    @XmlAttribute(name = "sampling")
    @NotNull
    private Double percentage = 1.0;

    public boolean get() {
        return value;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }
}
