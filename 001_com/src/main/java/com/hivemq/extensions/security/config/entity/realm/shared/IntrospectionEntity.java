/*
 * Binds an introspection-endpoint element: its text content becomes the URI and its timeout
 * attribute becomes an integer that is 5000 when absent. The no-argument constructor serves XML
 * binding and the eager defaults in the realm configurations, and it leaves the URI null. The
 * other constructor sets the URI directly.
 */
package com.hivemq.extensions.security.config.entity.realm.shared;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "introspection-endpoint")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "introspection-endpoint")
public class IntrospectionEntity {

    @XmlValue
    private @Nullable URI value;

    @XmlAttribute(name = "timeout")
    private final @NotNull Integer timeout = 5000;

    public IntrospectionEntity() {
    }

    public IntrospectionEntity(final @Nullable URI value) {
        this.value = value;
    }

    public @Nullable URI getUri() {
        return value;
    }

    public int getTimeout() {
        return timeout;
    }
}
