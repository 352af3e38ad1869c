package com.hivemq.extensions.security.config.entity.authentication;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Authenticates every client.
 */
@XmlRootElement(name = "allow-all-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class AllowAllAuthenticationManagerEntity extends AuthenticationManagerEntity {
}
