package com.hivemq.extensions.security.config.entity.authorization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Permits every topic to every client.
 */
@XmlRootElement(name = "allow-all-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class AllowAllAuthorizationManagerEntity extends AuthorizationManagerEntity {
}
