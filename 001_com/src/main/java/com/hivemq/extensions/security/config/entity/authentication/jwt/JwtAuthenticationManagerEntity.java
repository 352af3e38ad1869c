/*
 * Maps a jwt-authentication-manager element. It must have a realm element that refers by ID to a
 * JWT realm declared elsewhere in the same document. It may also have a jwt-validation section,
 * which falls back to defaults when absent.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jwt-authentication-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtAuthenticationManagerEntity extends AuthenticationManagerEntity implements SuitableForCC {

    /**
     * Because of XmlIDREF, the element text is an ID rather than a nested realm. JAXB resolves it
     * to the JwtRealmEntity object with that ID in the same document, so this field and the realms
     * list share one instance.
     */
    @XmlIDREF
    @SuppressWarnings("CdiInjectionPointsInspection")
    @XmlElement(name = "realm", required = true)
    @NotNull
    private JwtRealmEntity realmEntity;

    /**
     * When jwt-validation is missing, the default object stays in place, so grace, introspection
     * and claim settings all take their own defaults.
     */
    @XmlElement(name = "jwt-validation")
    @NotNull
    private JwtValidationEntity  validation = new JwtValidationEntity();

    @NotNull
    public JwtRealmEntity getRealmEntity() {
        return realmEntity;
    }

    @NotNull
    public JwtValidationEntity getValidation() {
        return validation;
    }
}
