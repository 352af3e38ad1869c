package com.hivemq.extensions.security.config.entity.preprocessor.plain;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Copies variables to other variables, in the order of its transformations.
 */
@XmlRootElement(name = "plain-preprocessor")
@XmlAccessorType(XmlAccessType.NONE)
public class PlainPreprocessorEntity extends PreprocessorEntity {

    @XmlElementWrapper(name = "transformations")
    @XmlElement(name = "transformation")
    private @NotNull List<PlainTransformationEntity> transformations = new ArrayList<>();

    /**
     * The default of a listener pipeline without authentication preprocessors:
     * ${mqtt-username} to ${authentication-key} and ${mqtt-password} to ${authentication-secret}.
     * A new instance on every call, as validation may change it.
     */
    public static @NotNull PlainPreprocessorEntity getDefaultPreprocessor() {
        final PlainPreprocessorEntity preprocessor = new PlainPreprocessorEntity();
        preprocessor.transformations.add(
                new PlainTransformationEntity(ESEVariable.MQTT_USERNAME, ESEVariable.AUTHENTICATION_KEY));
        preprocessor.transformations.add(
                new PlainTransformationEntity(ESEVariable.MQTT_PASSWORD, ESEVariable.AUTHENTICATION_BYTE_SECRET));
        return preprocessor;
    }

    /**
     * The live list; validation removes transformations from it.
     */
    public @NotNull List<PlainTransformationEntity> getTransformations() {
        return transformations;
    }
}
