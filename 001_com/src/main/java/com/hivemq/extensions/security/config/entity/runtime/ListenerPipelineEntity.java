/*
 * JAXB binds a listener-pipeline element: the listener attribute plus two wrapped lists of
 * preprocessors, where each child element's name selects one of the eight registered preprocessor
 * classes. The propOrder places the inherited authentication and authorization managers between
 * the two preprocessor lists. This makes the expected XML element order match the run order. The
 * getters hand out the lists themselves, which is what lets later validation change them in place.
 * Both lists accept the same set of preprocessor types.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The pipeline for the MQTT clients of one listener, with its elements in the order they run:
 * authentication preprocessors, authentication manager, authorization preprocessors,
 * authorization manager.
 */
@XmlRootElement(name = "listener-pipeline")
@XmlType(propOrder = {
        "authenticationPreprocessors", "authenticationManager", "authorizationPreprocessors", "authorizationManager"})
@XmlAccessorType(XmlAccessType.NONE)
public class ListenerPipelineEntity extends PipelineEntity {

    /**
     * The name of the broker listener this pipeline serves.
     */
    @XmlAttribute(name = "listener", required = true)
    private @NotNull String listener;

    /**
     * Live list: validation adds the default plain preprocessor when it is empty.
     */
    @XmlElementWrapper(name = "authentication-preprocessors")
    @XmlElementRefs(value = {
            @XmlElementRef(type = PlainPreprocessorEntity.class),
            @XmlElementRef(type = RegexPreprocessorEntity.class),
            @XmlElementRef(type = X509PreprocessorEntity.class),
            @XmlElementRef(type = ConcatenationPreprocessorEntity.class),
            @XmlElementRef(type = SplitPreprocessorEntity.class),
            @XmlElementRef(type = JwtPreprocessorEntity.class),
            @XmlElementRef(type = LoggingPreprocessorEntity.class),
            @XmlElementRef(type = LetterCasePreprocessorEntity.class)
    })
    private @NotNull List<PreprocessorEntity> authenticationPreprocessors = new ArrayList<>();

    // Accepts the same eight preprocessor types as the authentication list, matched by element
    // name, and keeps them in XML order. An absent authorization-preprocessors wrapper leaves the
    // empty list from the initializer.
    @XmlElementWrapper(name = "authorization-preprocessors")
    @XmlElementRefs(value = {
            @XmlElementRef(type = PlainPreprocessorEntity.class),
            @XmlElementRef(type = RegexPreprocessorEntity.class),
            @XmlElementRef(type = X509PreprocessorEntity.class),
            @XmlElementRef(type = ConcatenationPreprocessorEntity.class),
            @XmlElementRef(type = SplitPreprocessorEntity.class),
            @XmlElementRef(type = JwtPreprocessorEntity.class),
            @XmlElementRef(type = LoggingPreprocessorEntity.class),
            @XmlElementRef(type = LetterCasePreprocessorEntity.class)
    })
    private @NotNull List<PreprocessorEntity> authorizationPreprocessors = new ArrayList<>();

    // Taken from the listener attribute of the pipeline element, not from a child element.
    public @NotNull String getListener() {
        return listener;
    }

    // Returns the live list rather than a copy, so an element added here becomes part of the
    // pipeline's authentication preprocessors.
    public @NotNull List<PreprocessorEntity> getAuthenticationPreprocessors() {
        return authenticationPreprocessors;
    }

    // Also returns the live list; an empty list means no authorization preprocessors are
    // configured.
    public @NotNull List<PreprocessorEntity> getAuthorizationPreprocessors() {
        return authorizationPreprocessors;
    }
}
