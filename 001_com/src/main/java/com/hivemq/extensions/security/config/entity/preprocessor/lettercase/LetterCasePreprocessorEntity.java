/*
 * Binds the letter-case-preprocessor element to a list of transformations, each naming a variable
 * and the case to convert it to.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.lettercase;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "letter-case-preprocessor")
public class LetterCasePreprocessorEntity extends PreprocessorEntity {

    /**
     * With no name given, the wrapper element is named after the field, transformations, and each
     * child inside it is a transformation element.
     */
    @XmlElementWrapper()
    @XmlElementRef
    @Nullable
    private List<LetterCaseTransformationEntity> transformations = new ArrayList<>();

    public @Nullable List<LetterCaseTransformationEntity> getTransformations() {
        return transformations;
    }
}
