/*
 * Binds the oauth-authentication-manager XML element to an entity that is only read after loading:
 * JAXB fills the annotated fields during unmarshalling, and the rest of the program reads them
 * through the getters, since there are no setters. The realm is a reference resolved to an
 * OAuthRealmEntity defined elsewhere in the same document. Flow, scopes and JWT validation start
 * with defaults that unmarshalling may replace.
 */
package com.hivemq.extensions.security.config.entity.authentication.oauth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "oauth-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class OAuthAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    /**
     * The realm element carries an ID string, and JAXB resolves it to the OAuthRealmEntity whose
     * XML ID matches in the same document.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    @NotNull
    private OAuthRealmEntity realmEntity;

    @XmlElement(name = "flow", required = true, defaultValue = "authorization-code")
    @NotNull
    private final OAuthFlow flow = OAuthFlow.AUTHORIZATION_CODE;

    /**
     * Example: <scopes><scope>openid</scope><scope>profile</scope></scopes> yields the list
     * [openid, profile]; without a scopes element the list stays empty.
     */
    @XmlElementWrapper(name = "scopes")
    @XmlElements(value = {
            @XmlElement(name = "scope")
    })
    @NotNull
    private final List<String> scopes = new ArrayList<>();

    @XmlElement(name = "jwt-validation")
    @NotNull
    private final OAuthJwtValidationEntity validation = new OAuthJwtValidationEntity();

    @NotNull
    public OAuthRealmEntity getRealmEntity() {
        return realmEntity;
    }

    @NotNull
    public OAuthFlow getFlow() {
        return flow;
    }

    @NotNull
    public List<String> getScopes() {
        return scopes;
    }

    @NotNull
    public OAuthJwtValidationEntity getValidation() {
        return validation;
    }

}
