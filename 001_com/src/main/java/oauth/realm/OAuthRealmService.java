/*
 * Realm for an OAuth 2.0 provider whose collaborators are built from the realm configuration when
 * start runs on the executor. These are an optional introspection client, a JWKS source, and a
 * scribejava OAuth20Service that uses OAuthApi for its endpoints. started becomes true only after
 * all of them are built; stop clears them and resets the flag. The getters hand these objects out
 * and throw NullPointerException through Preconditions when the matching field has not been built.
 */
package oauth.realm;

import app.auth.error.TrustStoreException;
import app.auth.util.TrustStores;
import oauth.introspection.IntrospectionClient;
import oauth.jwks.JwksLoader;
import realm.Realm;

import com.codahale.metrics.MetricRegistry;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.httpclient.apache.ApacheHttpClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;
import javax.net.ssl.SSLContext;

import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthRealmService implements Realm {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(OAuthRealmService.class);

    /**
     * The realm configuration.
     */
    @NotNull
    private final OAuthRealmEntity realm;

    /**
     * The {@link MetricRegistry} to add metrics to.
     */
    @NotNull
    private final MetricRegistry metrics;

    /**
     * The {@link RuntimeEntity} passed on to the introspection client.
     */
    @NotNull
    private final RuntimeEntity runtimeEntity;

    /**
     * The {@link ExecutorService} that executes start/stop tasks and is passed on to the introspection client.
     */
    @NotNull
    private final ExecutorService executor;

    /**
     * The started state of this realm.
     */
    @NotNull
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * The object that provides JWK set for this realm.
     */
    @Nullable
    private HttpsJwks jwkSet;

    /**
     * The introspection client to validate tokens in this realm.
     */
    @Nullable
    private IntrospectionClient tokenValidator;

    /**
     * The service to receive access tokens for this realm.
     */
    @Nullable
    private OAuth20Service oauthService;

    /**
     * Only stores its arguments; nothing is loaded or connected until start is called.
     */
    public OAuthRealmService(final @NotNull OAuthRealmEntity realm,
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

    @Override
    public @NotNull CompletableFuture<Void> start() {
        // A disabled realm, or one missing the auth endpoint, token endpoint, callback URI or
        // client credentials, is logged and skipped. The future still completes normally with
        // started left false, so callers must check isStarted to see the outcome.
        return CompletableFuture.supplyAsync(() -> {

            if (!realm.isEnabled()) {
                logger.warn("Realm {} is disabled and will not be started.", getName());
                return null;
            }

            final OAuthConfigurationEntity configuration = realm.getConfiguration();

            if (configuration.getAuthEndpoint() == null ||
                    configuration.getTokenEndpoint() == null ||
                    configuration.getCallbackUri() == null ||
                    configuration.getSimpleAuthEntity() == null) {

                logger.warn("Realm {} is missing mandatory configurations and will not be started.", getName());
                return null;
            }

            try {
                final TrustStoreEntity trustStore = configuration.getTrustStore();

                // The introspection client is built only when introspection is configured;
                // otherwise tokenValidator keeps its current value and getTokenValidator throws
                // while it is null.
                if (configuration.getIntrospectionEntity() != null) {
                    final SSLContext sslContext = TrustStores.createSslContext(trustStore);
                    tokenValidator = new IntrospectionClient(sslContext, configuration, metrics, getName(), executor, runtimeEntity);
                }

                jwkSet = JwksLoader.load(configuration);

                final String accessTokenUrl = configuration.getTokenEndpoint().toString();
                final String authorizationUrl = configuration.getAuthEndpoint().toString();
                final String callbackUrl = configuration.getCallbackUri().toString();

                final SimpleAuthEntity simpleAuthEntity = configuration.getSimpleAuthEntity();

                // The client id and client secret come from the simple-auth user name and
                // password.
                final ServiceBuilder serviceBuilder = new ServiceBuilder(simpleAuthEntity.getUserName())
                        .apiSecret(simpleAuthEntity.getPassword())
                        .callback(callbackUrl);

                // A configured trust store gets an Apache async HTTP client carrying that SSL
                // context; otherwise scribejava's default HTTP client is used.
                if (trustStore != null) {
                    final SSLContext sslContext = TrustStores.createSslContext(trustStore);
                    final ApacheHttpClient httpClient = new ApacheHttpClient(HttpAsyncClients.custom()
                            .setSSLContext(sslContext)
                            .build());
                    serviceBuilder.httpClient(httpClient);
                }

                oauthService = serviceBuilder.build(new OAuthApi(accessTokenUrl, authorizationUrl));

                // Set last, so the realm is reported as started only when every step above has
                // succeeded.
                started.set(true);

            } catch (final TrustStoreException exception) {
                logger.warn("Realm {} could not start due to \"{}\", depending mangers will not work.", getName(), exception.getMessage());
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

            // Drop the references to the JWK set and the token validator.
            jwkSet = null;
            tokenValidator = null;

            // Mark the realm as not running before the OAuth service is closed.
            started.set(false);

            // If close throws IOException, the warning is logged, the reference is kept and the
            // future still completes normally.
            if (oauthService != null) {
                try {
                    oauthService.close();
                    oauthService = null;
                } catch (final IOException exception) {
                    logger.warn("OAuth service could not be stopped due to \"{}\"", exception.getMessage());
                }
            }

            return null;
        }, executor);
    }

    /**
     * @return a {@link Provider} with the JWK set of this realm.
     */
    @NotNull
    public Provider<JsonWebKeySet> getJwkSetProvider() {
        // Throws NullPointerException when the JWK set has not been loaded. The returned lambda
        // reads the jwkSet field on each call, not a value captured here, so it sees whatever a
        // later stop or start assigns.
        Preconditions.checkNotNull(jwkSet);
        return () -> {
            try {
                // A failed fetch yields an empty key set instead of an exception, so a caller
                // simply finds no matching key.
                return new JsonWebKeySet(jwkSet.getJsonWebKeys());
            } catch (final JoseException | IOException exception) {
                logger.warn("Could not fetch JWK set for realm {}.", realm.getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not fetch JWK set for realm {}. Original exception: ", realm.getName(), exception);
                }
                return new JsonWebKeySet(ImmutableList.of());
            }
        };
    }

    /**
     * @return a {@link IntrospectionClient} to this realm.
     */
    @NotNull
    public IntrospectionClient getTokenValidator() {
        // Throws NullPointerException before start, after stop, or when no introspection is
        // configured.
        Preconditions.checkNotNull(tokenValidator);
        return tokenValidator;
    }

    /**
     * @return a {@link OAuth20Service} for this realm
     */
    @NotNull
    public OAuth20Service getOAuthService() {
        // Throws NullPointerException until start has built the service, and again after a
        // successful stop.
        Preconditions.checkNotNull(oauthService);
        return oauthService;
    }

    /**
     * @return the path of the callback uri configured for this realm, defaults to {@code /}
     */
    @NotNull
    public String getCallbackPath() {
        // A callback URI with no path gives a blank path and therefore "/"; a path such as
        // "/oauth/callback" is returned trimmed.
        Preconditions.checkNotNull(realm.getConfiguration().getCallbackUri());
        final String path = realm.getConfiguration().getCallbackUri().getPath();
        if (path.isBlank()) {
            return "/";
        }
        return path.trim();
    }

    /**
     * Reads the atomic flag, which only start and stop write.
     */
    @Override
    public boolean isStarted() {
        return started.get();
    }

}
