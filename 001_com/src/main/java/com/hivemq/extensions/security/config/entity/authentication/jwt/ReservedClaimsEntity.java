/*
 * Holds the expected values of the standard JWT claims aud, sub, iss and scope. Each one is
 * optional and is null when its element is absent. The setters let code fill the object without
 * XML.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reserved-claims")
@XmlAccessorType(XmlAccessType.NONE)
public class ReservedClaimsEntity {

    /**
     * Bound as one string, so aud accepts a single value, unlike iss below.
     */
    @XmlElement(name = "aud")
    @Nullable
    private String aud;

    @XmlElement(name = "sub")
    @Nullable
    private String sub;

    /**
     * XmlList splits the element text on whitespace, so the text "a b" gives the two issuers "a"
     * and "b". When the element is absent, the list is null rather than empty.
     */
    @XmlElement(name = "iss")
    @XmlList
    @Nullable
    private List<String> iss;

    /**
     * A nested element that has its own alt attribute and its own list of scope values.
     */
    @XmlElement(name = "scope")
    @Nullable
    private ScopeEntity scope;

    @Nullable
    public String getAud() {
        return aud;
    }

    @Nullable
    public String getSub() {
        return sub;
    }

    @Nullable
    public List<String> getIss() {
        return iss;
    }

    @Nullable
    public ScopeEntity getScope() {
        return scope;
    }

    public void setAud(@Nullable final String aud) {
        this.aud = aud;
    }

    public void setSub(@Nullable final String sub) {
        this.sub = sub;
    }

    public void setIss(@Nullable final List<String> iss) {
        this.iss = iss;
    }

    public void setScope(@Nullable final ScopeEntity scope) {
        this.scope = scope;
    }
}
