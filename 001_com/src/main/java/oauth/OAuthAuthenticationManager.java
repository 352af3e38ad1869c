/*
 * Authenticates clients with the OAuth authorization code flow. The client's secret bytes are read
 * as the code and exchanged for an access token through the realm's OAuth20Service. The token then
 * replaces the secret before the inherited JWT authentication checks it with the reserved-claim,
 * custom-claim, signature and introspection validators built in the constructor.
 * createLoginRedirect builds the authorization URL with a random state and optional scopes and
 * returns it with the realm's callback path. Any other flow fails with OTHER.
 */
package oauth;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.DefaultAuthenticationResult;
import app.auth.manager.JwtAuthenticator;
import app.auth.manager.LoginRedirectInfo;
import app.auth.manager.OAuthManager;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

import client.ClientSettings;

import jwt.validation.CustomClaimValidator;
import jwt.validation.IntrospectionValidator;
import jwt.validation.ReservedClaimsValidator;
import jwt.validation.SignatureValidator;

import oauth.realm.OAuthRealmService;

import placeholder.ClaimConverter;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.builder.ScopeBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthAsyncRequestCallback;
import com.github.scribejava.core.oauth.AccessTokenRequestParams;
import com.github.scribejava.core.oauth.AuthorizationUrlBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthFlow;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthJwtValidationEntity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthAuthenticationManager<I, O, V extends AbstractAuthContext<I, O> & SecretSource & ClaimTarget> extends JwtAuthenticator<I, O, V> implements OAuthManager<V> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(OAuthAuthenticationManager.class);

    private final @NotNull OAuthRealmService oauthRealm;
    private final @NotNull OAuthFlow flow;
    private final @NotNull List<String> scopes;
    private final @NotNull OAuth20Service service;
    private final @NotNull SecureRandom random;

    public OAuthAuthenticationManager(
            final @NotNull OAuthRealmService realm,
            final @NotNull OAuthFlow flow,
            final @NotNull OAuthJwtValidationEntity entity,
            final @NotNull List<String> scopes,
            final @NotNull ClientSettings clientSettings,
            final @NotNull ObjectMapper mapper,
            final @NotNull MetricRegistry registry) {
        // The validators are built from the entity and the realm's JWK set and token validator.
        // The converter label matches the string returned by getRealmType.
        super(realm, clientSettings, null, registry, new ReservedClaimsValidator(entity.getReservedClaims()),
                null, new CustomClaimValidator(entity.getCustomClaims()),
                new SignatureValidator(realm.getJwkSetProvider()),
                new IntrospectionValidator(entity.getIntrospection(), realm.getTokenValidator(), mapper), false,
                new ClaimConverter("{{", "}}", "oauth-authentication-manager"));
        this.oauthRealm = realm;
        this.flow = flow;
        this.scopes = scopes;
        this.service = realm.getOAuthService();
        // Used only to generate the state values in createLoginRedirect.
        this.random = new SecureRandom();
    }

    @Override
    protected @NotNull String getRealmType() {
        return "oauth-authentication-manager";
    }

    @Override
    public @NotNull LoginRedirectInfo createLoginRedirect() {
        // Masking with 0x7FFFFFFF clears the sign bit, so -5 becomes 2147483643. The state is
        // always "secret" followed by a number from 0 to 2147483647.
        final String state = "secret" + (random.nextInt() & 0x7FFFFFFF); // random positive int
        final AuthorizationUrlBuilder builder = service.createAuthorizationUrlBuilder().state(state);
        // Scopes are added to the URL only when the list has entries; otherwise the builder's
        // default is kept.
        if (!scopes.isEmpty()) {
            builder.scope(new ScopeBuilder(scopes).build());
        }

        final String url = builder.build();

        // The state is returned alongside the URL so the caller can match it against the value
        // that comes back on the callback path.
        return new LoginRedirectInfo(url, oauthRealm.getCallbackPath(), state);
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(final @NotNull V authContext) {

        final byte[] bytes = authContext.getSecretSource().secret.getValue();
        // Without a secret there is no code to exchange. This early failure marks neither meter.
        if (bytes == null) {
            log.debug("ESEVariable {} must be set before using an oauth-authentication-manager.", ESEVariable.AUTHENTICATION_BYTE_SECRET);
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.UNKNOWN_KEY));
        }

        if (flow == OAuthFlow.AUTHORIZATION_CODE) {
            // The secret bytes are decoded as UTF-8 and sent as the authorization code.
            final String code = new String(bytes, StandardCharsets.UTF_8);

            // thenComposeAsync without an executor runs on the default async pool. If the token
            // request fails, the later stages are skipped and the returned future completes
            // exceptionally with neither meter marked.
            return requestAccessToken(service, code).thenComposeAsync(token -> {
                // replace the authorization code with the access token
                authContext.getSecretSource().secret.setValue(token.getAccessToken().getBytes(StandardCharsets.UTF_8));
                // The parent validates the context, whose secret now holds the access token
                // instead of the code.
                return super.authenticateToken(authContext);
            }).thenApply(result -> {
                // The meters are marked once per completed token validation, whether it succeeded
                // or failed.
                if (result.isSuccess()) {
                    successMeter.mark();
                } else {
                    failureMeter.mark();
                }
                return result;
            });
        } else {
            // Only AUTHORIZATION_CODE is handled, so any other configured flow fails immediately
            // without a network call.
            log.error("OAuth flow \"{}\" is not supported.", flow);
            failureMeter.mark();
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.OTHER));
        }
    }

    /**
     * Adapts the callback-based token request into a future so authenticate can chain stages onto
     * it.
     */
    static @NotNull CompletableFuture<OAuth2AccessToken> requestAccessToken(final @NotNull OAuth20Service service, final @NotNull String code) {
        @NotNull final CompletableFuture<OAuth2AccessToken> future = new CompletableFuture<>();
        service.getAccessToken(AccessTokenRequestParams.create(code), new OAuthAsyncRequestCallback() {
            public void onSuccess(final @NotNull OAuth2AccessToken token) {
                future.complete(token);
            }

            @Override
            public void onThrowable(final @NotNull Throwable error) {
                // A failed request completes the future exceptionally, which skips the stages
                // chained in authenticate.
                future.completeExceptionally(error);
            }

            @Override
            public void onCompleted(final @NotNull Object response) {
                // onCompleted forwards to onSuccess with a cast. If both run, the second complete
                // call has no effect because the future is already done.
                onSuccess((OAuth2AccessToken) response);
            }
        });
        return future;
    }
}
