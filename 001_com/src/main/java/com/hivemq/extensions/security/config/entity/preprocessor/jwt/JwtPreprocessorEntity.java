/*
 * Binds the jwt-preprocessor element: a source variable holding the token and a list of extraction
 * entries, each describing what to pull out of it. Both can also be set in code through the
 * setters. getEnclosing turns the inherited prefix and postfix into a ClaimConverter labelled
 * jwt-preprocessor.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.enclosing.EnclosingPreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import placeholder.ClaimConverter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "jwt-preprocessor")
public class JwtPreprocessorEntity extends EnclosingPreprocessorEntity {

    @XmlElement(required = true, name = "source")
    @NotNull
    private ESEVariable source;

    @XmlElementWrapper(name = "jwt-extractions")
    @XmlElementRef
    @NotNull
    private List<JwtExtractionEntity> extractions = new ArrayList<>();

    @NotNull
    public ESEVariable getSource() {
        return source;
    }

    public void setSource(final @NotNull ESEVariable source) {
        this.source = source;
    }

    @NotNull
    public List<JwtExtractionEntity> getExtractions() {
        return extractions;
    }

    public void setExtractions(final @NotNull List<JwtExtractionEntity> extractions) {
        this.extractions = extractions;
    }

    /**
     * Builds a new converter on every call from the prefix and postfix current at that moment.
     */
    @NotNull
    public ClaimConverter getEnclosing() {
        return new ClaimConverter(prefix, postfix, "jwt-preprocessor");
    }

}
