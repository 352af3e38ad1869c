package com.hivemq.extensions.security.config.entity.preprocessor.enclosing;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A preprocessor that joins or splits several values, each enclosed in prefix and postfix; by
 * default "{{a}}{{b}}".
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class EnclosingPreprocessorEntity extends PreprocessorEntity {

    @XmlAttribute(name = "prefix")
    protected @NotNull String prefix = "{{";

    @XmlAttribute(name = "postfix")
    protected @NotNull String postfix = "}}";
}
