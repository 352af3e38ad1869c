package app.auth.manager;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

/**
 * An authentication manager that authenticates with an authorization code after a login redirect
 * to an OAuth authorization server.
 */
public interface OAuthManager<V extends AbstractAuthContext & SecretSource & ClaimTarget> extends AuthenticationManager<V> {

    /**
     * Builds the redirect to the authorization server, with a fresh state for the callback.
     */
    @NotNull
    LoginRedirectInfo createLoginRedirect();
}
