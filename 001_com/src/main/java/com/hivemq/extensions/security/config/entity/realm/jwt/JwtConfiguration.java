/*
 * Declares the read-only settings a JWT-checking realm reads: a JWKS endpoint and a cache
 * duration, plus optional trust store, introspection and simple-auth sections. Both the JWT and
 * the OAuth configuration entities implement it, so code written against this type accepts either.
 */
package com.hivemq.extensions.security.config.entity.realm.jwt;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.IntrospectionEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.net.URI;

public interface JwtConfiguration {

    @Nullable TrustStoreEntity getTrustStore();

    @NotNull URI getJwksEndpoint();

    int getCacheDuration();

    @Nullable IntrospectionEntity getIntrospectionEntity();

    @Nullable SimpleAuthEntity getSimpleAuthEntity();
}
