/*
 * Holds the jwt-validation settings nested in an OAuth authentication manager: an introspection
 * switch, the reserved claims and a list of custom claims, each bound from its own child element.
 * Every field starts with a fresh object, so the getters return non-null values even when an
 * element is absent from the XML.
 */
package com.hivemq.extensions.security.config.entity.authentication.oauth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.jwt.CustomClaimEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.EnableIntrospectionEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.ReservedClaimsEntity;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jwt-validation")
@XmlAccessorType(XmlAccessType.NONE)
public class OAuthJwtValidationEntity {

    @XmlElement(name = "enable-introspection", defaultValue = "false")
    @NotNull
    private final EnableIntrospectionEntity introspection = new EnableIntrospectionEntity();

    @XmlElement(name = "reserved-claims")
    @NotNull
    private final ReservedClaimsEntity reservedClaims = new ReservedClaimsEntity();

    /**
     * Each claim element inside custom-claims becomes one CustomClaimEntity, appended in document
     * order; without the wrapper the list stays empty.
     */
    @XmlElementWrapper(name = "custom-claims")
    @XmlElements(value = {
            @XmlElement(name = "claim", type = CustomClaimEntity.class)
    })
    @NotNull
    private final ArrayList<CustomClaimEntity> customClaims = new ArrayList<>();

    @NotNull
    public EnableIntrospectionEntity getIntrospection() {
        return introspection;
    }

    @NotNull
    public ReservedClaimsEntity getReservedClaims() {
        return reservedClaims;
    }

    /**
     * Returns the live list, so any change a caller makes is seen by every other reader of this
     * entity.
     */
    @NotNull
    public ArrayList<CustomClaimEntity> getCustomClaims() {
        return customClaims;
    }
}
