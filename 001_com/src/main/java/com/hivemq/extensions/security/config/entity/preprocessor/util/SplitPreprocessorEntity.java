/*
 * Binds the split-preprocessor element: one source variable and a list of target variables.
 * getDisclosing wraps the inherited prefix and postfix in a PlaceholderExpander labelled
 * SplitPreprocessor, and two getters also expose those values directly.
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

import placeholder.PlaceholderExpander;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "split-preprocessor")
public class SplitPreprocessorEntity extends EnclosingPreprocessorEntity {

    @XmlElement(name = "from")
    @NotNull
    private ESEVariable from;

    /**
     * Each to element directly under the preprocessor is appended in document order; with none,
     * the list stays empty.
     */
    @XmlElement(name = "to")
    @NotNull
    private List<ESEVariable> toVariables = new ArrayList<>();

    @NotNull
    public List<ESEVariable> to() {
        return toVariables;
    }

    @NotNull
    public ESEVariable from() {
        return from;
    }

    public void setFrom(final @NotNull ESEVariable from) {
        this.from = from;
    }

    /**
     * Creates a new expander on every call from the current prefix and postfix.
     */
    @NotNull
    public PlaceholderExpander getDisclosing() {
        return new PlaceholderExpander(prefix, postfix, "SplitPreprocessor");
    }

    public @NotNull String getPostfix() {
        return postfix;
    }

    public @NotNull String getPrefix() {
        return prefix;
    }
}
