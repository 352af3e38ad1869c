package com.hivemq.extensions.security.config.entity.runtime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The pipeline for control-center logins; both managers must be SuitableForCC.
 */
@XmlRootElement(name = "control-center-pipeline")
@XmlType(propOrder = {"authenticationManager", "authorizationManager"})
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterPipelineEntity extends PipelineEntity {
}
