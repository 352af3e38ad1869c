package com.hivemq.extensions.security.config.entity.preprocessor.x509;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Puts one field of the client certificate into a variable of the field's type.
 */
@XmlRootElement(name = "x509-extraction")
@XmlAccessorType(XmlAccessType.NONE)
public class X509ExtractionEntity {

    /**
     * The subject and issuer are their DN strings; the alternative names are enclosed with the
     * preprocessor's prefix and postfix; the certificate is its DER bytes.
     */
    @XmlType(name = "x509-field")
    @XmlEnum
    public enum X509Field {
        @XmlEnumValue("subject") SUBJECT(ESEVariable.Type.STRING),
        @XmlEnumValue("subject-common-name") SUBJECT_COMMON_NAME(ESEVariable.Type.STRING),
        @XmlEnumValue("subject-alternative-names") SUBJECT_ALTERNATIVE_NAMES(ESEVariable.Type.STRING),
        @XmlEnumValue("issuer") ISSUER(ESEVariable.Type.STRING),
        @XmlEnumValue("serial") SERIAL(ESEVariable.Type.STRING),
        @XmlEnumValue("certificate") CERTIFICATE(ESEVariable.Type.BYTE);

        private final @NotNull ESEVariable.Type type;

        X509Field(final @NotNull ESEVariable.Type type) {
            this.type = type;
        }

        public @NotNull ESEVariable.Type getType() {
            return type;
        }
    }

    @XmlElement(name = "field", required = true)
    private @NotNull X509Field field;

    @XmlElement(name = "variable", required = true)
    private @NotNull ESEVariable variable;

    public @NotNull X509Field getField() {
        return field;
    }

    public @NotNull ESEVariable getVariable() {
        return variable;
    }
}
