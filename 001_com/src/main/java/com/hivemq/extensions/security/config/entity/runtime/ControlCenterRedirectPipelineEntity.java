package com.hivemq.extensions.security.config.entity.runtime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The pipeline for control-center logins redirected to an OAuth realm; it takes an
 * oauth-authentication-manager.
 */
@XmlRootElement(name = "control-center-redirect-pipeline")
@XmlType(propOrder = {"authenticationManager", "authorizationManager"})
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterRedirectPipelineEntity extends PipelineEntity {
}
