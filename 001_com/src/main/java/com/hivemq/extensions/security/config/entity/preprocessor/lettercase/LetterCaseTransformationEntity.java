/*
 * Binds one transformation element: the variable to change and the LetterCase to apply, both
 * marked required and read through nullable getters.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.lettercase;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "transformation")
public class LetterCaseTransformationEntity {

    @XmlElement(name = "variable", required = true)
    @Nullable
    private ESEVariable variable;

    /**
     * Accepts only the text UPPER or LOWER, matched against the enum values of LetterCase.
     */
    @XmlElement(name = "case", required = true)
    @Nullable
    private LetterCase letterCase;

    @Nullable
    public ESEVariable getVariable() {
        return variable;
    }

    @Nullable
    public LetterCase getLetterCase() {
        return letterCase;
    }
}
