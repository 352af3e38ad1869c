/*
 * Maps a scope element. Its text is a whitespace-separated list of scope values, and it has an
 * optional alt attribute. The no-argument constructor leaves an empty list and a null alt.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "scope")
@XmlAccessorType(XmlAccessType.NONE)
public class ScopeEntity {

    /**
     * Because no name is given, the attribute takes the field name and is read as alt.
     */
    @XmlAttribute
    @Nullable
    private String alt;

    @XmlValue
    @XmlList
    @NotNull
    private List<String> value = new ArrayList<>();

    public ScopeEntity() {
    }

    /**
     * The given list is stored as is, so later changes to it show through getValue().
     */
    public ScopeEntity(@Nullable final String alt, @NotNull final List<String> value) {
        this.alt = alt;
        this.value = value;
    }

    @Nullable
    public String getAlt() {
        return alt;
    }

    @NotNull
    public List<String> getValue() {
        return value;
    }
}
