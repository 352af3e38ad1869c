/*
 * Holds one copy step of a plain preprocessor. JAXB fills it from XML, or the two-argument
 * constructor builds it in code, as the default preprocessor does. The encoding attribute stays
 * mutable, so validation can change it after unmarshalling.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.plain;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.crypto.Codec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * For <transformation encoding="BASE64"><from>mqtt-password</from><to>gp-string-1</to></transformation>,
 * the value of from is copied to to. The encoding converts between a BYTE and a STRING variable;
 * validation clears or defaults it.
 */
@XmlType(name = "plain-transformation")
@XmlAccessorType(XmlAccessType.NONE)
public class PlainTransformationEntity {

    /**
     * The source variable, bound from the element text by the ESEVariable enum's XML names.
     */
    @XmlElement(name = "from", required = true)
    private @NotNull ESEVariable from;

    @XmlElement(name = "to", required = true)
    private @NotNull ESEVariable to;

    /**
     * Null when the attribute is absent. Validation may then set a default if from and to differ
     * between BYTE and STRING.
     */
    @XmlAttribute(name = "encoding")
    private @Nullable Codec encoding;

    /**
     * No-argument constructor for JAXB.
     */
    public PlainTransformationEntity() {
    }

    /**
     * Leaves the encoding null and relies on validation to decide it, e.g. for mqtt-password to
     * the byte secret.
     */
    public PlainTransformationEntity(final @NotNull ESEVariable from, final @NotNull ESEVariable to) {
        this.from = from;
        this.to = to;
    }

    public @NotNull ESEVariable getFrom() {
        return from;
    }

    public @NotNull ESEVariable getTo() {
        return to;
    }

    public @Nullable Codec getEncoding() {
        return encoding;
    }

    /**
     * The only mutator. Passing null clears the encoding.
     */
    public void setEncoding(final @Nullable Codec encoding) {
        this.encoding = encoding;
    }
}
