/*
 * Groups the JWT checks of an authentication manager: the expiry grace, token introspection,
 * expected reserved claims and a list of custom claims. Each field starts with a default object,
 * so any sub-element left out of the XML still produces usable settings rather than null.
 */
package com.hivemq.extensions.security.config.entity.authentication.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jwt-validation")
@XmlAccessorType(XmlAccessType.NONE)
public class JwtValidationEntity {

    /**
     * The default is 300 and is set through the constructor. If the XML contains exp-grace, the
     * element's own text and attribute take its place.
     */
    @XmlElement(name = "exp-grace")
    @NotNull
    private final ExpiryGraceEntity expGrace = new ExpiryGraceEntity(300);

    @XmlElement(name = "enable-introspection", defaultValue = "false")
    @NotNull
    private final EnableIntrospectionEntity  introspection = new EnableIntrospectionEntity();

    @XmlElement(name = "reserved-claims")
    @NotNull
    private final ReservedClaimsEntity reservedClaims = new ReservedClaimsEntity();

    /**
     * The custom-claims wrapper holds repeated claim children, each read as a CustomClaimEntity in
     * document order. When the wrapper is missing, the list stays empty.
     */
    @XmlElementWrapper(name = "custom-claims")
    @XmlElements(value = {
            @XmlElement(name = "claim", type = CustomClaimEntity.class)
    })
    @NotNull
    private final ArrayList<CustomClaimEntity>  customClaims = new ArrayList<>();

    @NotNull
    public ExpiryGraceEntity getExpGrace() {
        return expGrace;
    }

    @NotNull
    public EnableIntrospectionEntity getIntrospection() {
        return introspection;
    }

    @NotNull
    public ReservedClaimsEntity getReservedClaims() {
        return reservedClaims;
    }

    @NotNull
    public ArrayList<CustomClaimEntity> getCustomClaims() {
        return customClaims;
    }
}
