/*
 * Holds one host and port from an LDAP realm's <servers> list.
 */
package com.hivemq.extensions.security.config.entity.realm.ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ldap-server")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapServer {

    @XmlElement(name = "host", required = true)
    private @NotNull String host;

    /**
     * Boxed, so an absent <port> keeps 389, while getPort unboxes it to an int.
     */
    @XmlElement(name = "port", defaultValue = "389")
    private @NotNull Integer port = 389;

    /**
     * Returned as configured, without trimming or resolution.
     */
    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
