package com.hivemq.extensions.security.config.entity.preprocessor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common type of the preprocessors in a listener pipeline's preprocessor lists.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class PreprocessorEntity {
}
