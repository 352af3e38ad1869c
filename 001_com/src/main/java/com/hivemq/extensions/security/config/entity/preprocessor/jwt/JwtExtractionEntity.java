package com.hivemq.extensions.security.config.entity.preprocessor.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Puts the value of one claim of the token into a STRING variable; a list claim is enclosed with
 * the preprocessor's prefix and postfix.
 */
@XmlRootElement(name = "jwt-extraction")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtExtractionEntity {

    @XmlElement(name = "claim", required = true)
    private @NotNull String claim;

    @XmlElement(name = "variable", required = true)
    private @NotNull ESEVariable variable;

    public @NotNull String getClaim() {
        return claim;
    }

    public @NotNull ESEVariable getVariable() {
        return variable;
    }
}
