/*
 * Holds the logger name and the message template of one logging preprocessor in a listener
 * pipeline.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.logging;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Logs the message, with its ${...} variables filled, to the logger of the given name.
 */
@XmlRootElement(name = "logging-preprocessor")
@XmlAccessorType(XmlAccessType.NONE)
public class LoggingPreprocessorEntity extends PreprocessorEntity {

    /**
     * Marked required, but declared nullable, because the binding does not fill it if the element
     * is missing.
     */
    @XmlElement(name = "name", required = true)
    private @Nullable String name;

    @XmlElement(name = "message", required = true)
    private @Nullable String message;

    /**
     * May return null, so callers check it before they look up the logger.
     */
    public @Nullable String getName() {
        return name;
    }

    /**
     * This is the raw template. The ${...} variables are filled when the preprocessor runs, not
     * here.
     */
    public @Nullable String getMessage() {
        return message;
    }
}
