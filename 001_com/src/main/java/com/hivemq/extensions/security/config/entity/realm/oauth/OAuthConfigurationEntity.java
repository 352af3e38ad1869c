/*
 * Binds the OAuth realm's configuration element to token, auth, JWKS and callback URIs, plus
 * optional introspection, simple-auth and trust-store sections. It implements JwtConfiguration, so
 * code that reads a JwtConfiguration can take this entity too. The token, auth and callback
 * getters exist only here. There are no setters, so values come only from XML binding or the
 * initializers.
 */
package com.hivemq.extensions.security.config.entity.realm.oauth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfiguration;
import com.hivemq.extensions.security.config.entity.realm.shared.IntrospectionEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "configuration")
public class OAuthConfigurationEntity implements JwtConfiguration {

    /**
     * The required URIs have no initializer, so each stays null when its element is missing from
     * the XML.
     */
    @XmlElement(name = "token-endpoint", required = true)
    private @Nullable URI tokenEndpoint;

    @XmlElement(name = "auth-endpoint", required = true)
    private @Nullable URI authEndpoint;

    /**
     * Created eagerly, so the getter returns a non-null entity whose getUri is null when no
     * introspection-endpoint element is given.
     */
    @XmlElement(name = "introspection-endpoint")
    private final @Nullable IntrospectionEntity introspectionEntity = new IntrospectionEntity();

    @XmlElement(name = "jwks-endpoint", required = true)
    private @Nullable URI jwksEndpoint;

    @XmlElement(name = "callback-uri", required = true)
    private @Nullable URI callbackUri;

    @XmlElement(name = "simple-auth")
    private @Nullable SimpleAuthEntity simpleAuthEntity;

    /**
     * Initialized to 1800, which getCacheDuration reports when the jwks-default-cache-duration
     * element is absent.
     */
    @XmlElement(name = "jwks-default-cache-duration", defaultValue = "1800")
    private final @NotNull Integer cacheDuration = 1800;

    @XmlElement(name = "tls-trust-store")
    private @Nullable TrustStoreEntity trustStore;

    public @Nullable URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    public @Nullable URI getAuthEndpoint() {
        return authEndpoint;
    }

    public @Override @Nullable IntrospectionEntity getIntrospectionEntity() {
        return introspectionEntity;
    }

    public @Nullable URI getCallbackUri() {
        return callbackUri;
    }


    public @Override @Nullable SimpleAuthEntity getSimpleAuthEntity() {
        return simpleAuthEntity;
    }

    @Override
    public @Nullable URI getJwksEndpoint() {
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
}
