/*
 * Realm that, once started, holds a cached HttpsJwks for its key endpoint and, when configured, an
 * IntrospectionClient. start and stop run on the given executor and assign the volatile fields;
 * the started flag is set only after both fields are in place, and stop clears the flag before
 * nulling them. Readers snapshot the fields through getJwkSetProvider and getTokenValidator, and
 * must allow for a null client or an empty key set.
 */
package realm.jwt;

import app.auth.error.TrustStoreException;
import app.auth.util.TrustStores;
import oauth.introspection.IntrospectionClient;
import oauth.jwks.JwksLoader;
import realm.Realm;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT realm: the JSON Web Key Set of its jwks-endpoint, fetched on first use and cached, and an
 * introspection client for its introspection endpoint.
 */
public class JwtRealm implements Realm {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(JwtRealm.class);

    private final @NotNull JwtRealmEntity realm;
    private final @NotNull MetricRegistry metrics;
    private final @NotNull RuntimeEntity runtimeEntity;
    private final @NotNull ExecutorService executor;
    /**
     * True only after a full successful start; stop sets it back to false.
     */
    private final @NotNull AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Declared volatile so threads that look up keys see the object published by start or the null
     * set by stop.
     */
    private volatile @Nullable HttpsJwks jwkSet;
    private volatile @Nullable IntrospectionClient tokenValidator;

    public JwtRealm(final @NotNull JwtRealmEntity realm,
                    final @NotNull MetricRegistry metrics,
                    final @NotNull RuntimeEntity runtimeEntity,
                    final @NotNull ExecutorService executor) {
        this.realm = realm;
        this.metrics = metrics;
        this.runtimeEntity = runtimeEntity;
        this.executor = executor;
    }

    @Override
    public @NotNull String getName() {
        return realm.getName();
    }

    /**
     * Completes normally even when the realm stays stopped (disabled, trust store error); callers
     * check isStarted.
     */
    @Override
    public @NotNull CompletableFuture<Void> start() {
        return CompletableFuture.supplyAsync(() -> {
            // A disabled realm returns at once: started stays false and neither field is assigned.
            if (!realm.isEnabled()) {
                logger.warn("Realm {} is disabled and will not be started.", getName());
                return null;
            }
            final JwtConfigurationEntity configuration = realm.getConfiguration();
            try {
                // The client is built only when an introspection element exists; otherwise
                // tokenValidator is not assigned here.
                if (configuration.getIntrospectionEntity() != null) {
                    tokenValidator = new IntrospectionClient(TrustStores.createSslContext(configuration.getTrustStore()),
                            configuration, metrics, getName(), executor, runtimeEntity);
                }
                // Skipped when building the SSL context throws, so started stays false on that
                // path.
                jwkSet = JwksLoader.load(configuration);
                started.set(true);
            } catch (final TrustStoreException exception) {
                logger.warn("Realm {} could not start due to \"{}\", depending managers will not work.", getName(), exception.getMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("Original Exception: ", exception);
                }
            }
            return null;
        }, executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> stop() {
        return CompletableFuture.supplyAsync(() -> {
            // The flag is cleared first, so isStarted is false before the fields become null.
            started.set(false);
            jwkSet = null;
            tokenValidator = null;
            return null;
        }, executor);
    }

    /**
     * @return a {@link Provider} of this realm's current keys; an empty set when they cannot be
     *         fetched or the realm is stopped
     */
    @NotNull
    public Provider<JsonWebKeySet> getJwkSetProvider() {
        return () -> {
            // The volatile field is read once, so a concurrent stop cannot null it between the
            // check and its use.
            final HttpsJwks jwks = jwkSet;
            try {
                if (jwks != null) {
                    // Each call to the provider builds a new JsonWebKeySet from whatever
                    // getJsonWebKeys returns at that moment.
                    return new JsonWebKeySet(jwks.getJsonWebKeys());
                }
            } catch (final JoseException | IOException exception) {
                logger.warn("Could not fetch JWK set for realm {}.", getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not fetch JWK set for realm {}. Original exception: ", getName(), exception);
                }
            }
            // Reached when the realm is stopped or fetching failed; an empty set has no key that a
            // token could match.
            return new JsonWebKeySet(ImmutableList.of());
        };
    }

    /**
     * @return the introspection client, null while the realm is stopped or has no introspection
     *         endpoint element
     */
    @Nullable
    public IntrospectionClient getTokenValidator() {
        return tokenValidator;
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }
}
