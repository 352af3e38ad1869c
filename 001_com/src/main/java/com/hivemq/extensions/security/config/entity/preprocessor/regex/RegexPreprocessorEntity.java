package com.hivemq.extensions.security.config.entity.preprocessor.regex;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Replaces the value of each variable with the given group of the pattern's first match in it.
 */
@XmlRootElement(name = "regex-preprocessor")
@XmlAccessorType(XmlAccessType.NONE)
public class RegexPreprocessorEntity extends PreprocessorEntity {

    @XmlElement(name = "pattern", required = true)
    private @NotNull String pattern;

    /**
     * 0 is the whole match; by default the first capture group.
     */
    @XmlElement(name = "group", defaultValue = "1")
    private @NotNull Integer group = 1;

    @XmlElement(name = "variable", required = true)
    private @NotNull List<ESEVariable> variables = new ArrayList<>();

    public @NotNull String getPattern() {
        return pattern;
    }

    public int getGroup() {
        return group;
    }

    public @NotNull List<ESEVariable> getVariables() {
        return variables;
    }
}
