/*
 * Binds the jwt-configuration element to the fields behind JwtConfiguration, one child element per
 * field. Setters let code fill the same values without XML. Only annotated fields are mapped, and
 * any field left out of the XML keeps its initial value.
 */
package com.hivemq.extensions.security.config.entity.realm.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.IntrospectionEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "jwt-configuration")
public class JwtConfigurationEntity implements JwtConfiguration {

    /**
     * Has no initializer, so it stays null until the jwks-endpoint element is bound or
     * setJwksEndpoint is called.
     */
    @XmlElement(name = "jwks-endpoint", required = true)
    private @NotNull URI jwksEndpoint;

    /**
     * Boxed Integer so binding can fill it. The 1800 initializer covers a missing element, and
     * getCacheDuration unboxes it to int.
     */
    @XmlElement(name = "jwks-default-cache-duration", defaultValue = "1800")
    private @NotNull Integer cacheDuration = 1800;

    /**
     * Null when the tls-trust-store element is absent, since there is no initializer.
     */
    @XmlElement(name = "tls-trust-store")
    private @Nullable TrustStoreEntity trustStore;

    /**
     * Created eagerly, so getIntrospectionEntity returns an object even without the element. In
     * that case its getUri is null, so test the URI rather than the entity for null.
     */
    @XmlElement(name = "introspection-endpoint")
    private @Nullable IntrospectionEntity introspectionEntity = new IntrospectionEntity();

    /**
     * Null when the simple-auth element is absent, since there is no initializer.
     */
    @XmlElement(name = "simple-auth")
    private @Nullable SimpleAuthEntity simpleAuthEntity;


    public @Override
    @NotNull URI getJwksEndpoint() {
        return jwksEndpoint;
    }

    @Override
    public int getCacheDuration() {
        return cacheDuration;
    }

    @Override
    public @Nullable TrustStoreEntity getTrustStore() {
        return trustStore;
    }

    public @Override
    @Nullable IntrospectionEntity getIntrospectionEntity() {
        return introspectionEntity;
    }

    public @Override
    @Nullable SimpleAuthEntity getSimpleAuthEntity() {
        return simpleAuthEntity;
    }

    public void setJwksEndpoint(final @NotNull URI jwksEndpoint) {
        this.jwksEndpoint = jwksEndpoint;
    }

    public void setCacheDuration(final int cacheDuration) {
        this.cacheDuration = cacheDuration;
    }

    public void setTrustStore(final @Nullable TrustStoreEntity trustStore) {
        this.trustStore = trustStore;
    }

    public void setIntrospectionEntity(final @Nullable IntrospectionEntity introspectionEntity) {
        this.introspectionEntity = introspectionEntity;
    }

    public void setSimpleAuthEntity(final @Nullable SimpleAuthEntity simpleAuthEntity) {
        this.simpleAuthEntity = simpleAuthEntity;
    }

}
