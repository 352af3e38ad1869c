/*
 * Lists the OAuth flows a manager can name; only authorization-code, bound to AUTHORIZATION_CODE,
 * is accepted.
 */
package com.hivemq.extensions.security.config.entity.authentication.oauth;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "flow")
@XmlEnum()
public enum OAuthFlow {
    @XmlEnumValue("authorization-code") AUTHORIZATION_CODE;
}
