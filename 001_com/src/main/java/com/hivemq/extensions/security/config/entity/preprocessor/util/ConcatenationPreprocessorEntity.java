/*
 * Binds the concatenation-preprocessor element: several source variables and one target variable.
 * Callers read them through from() and to(), and getEnclosing wraps the inherited prefix and
 * postfix in a ClaimConverter labelled ConcatenationPreprocessor.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.util;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.enclosing.EnclosingPreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import placeholder.ClaimConverter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "concatenation-preprocessor")
public class ConcatenationPreprocessorEntity extends EnclosingPreprocessorEntity {

    /**
     * There is no wrapper: each from element sits directly under the preprocessor and is appended
     * in document order, so <from>a</from><from>b</from> gives [a, b].
     */
    @XmlElement(name = "from")
    @NotNull
    private List<ESEVariable> fromVariables = new ArrayList<>();

    @XmlElement(name = "to")
    @NotNull
    private ESEVariable to;

    @NotNull
    public List<ESEVariable> from() {
        return fromVariables;
    }

    @NotNull
    public ESEVariable to() {
        return to;
    }

    public void setTo(final @NotNull ESEVariable to) {
        this.to = to;
    }

    /**
     * A fresh converter is made on each call.
     */
    @NotNull
    public ClaimConverter getEnclosing() {
        return new ClaimConverter(prefix, postfix, "ConcatenationPreprocessor");
    }

}
