package allow;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;
import app.auth.manager.DefaultAuthenticationResult;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * This authentication manager will allow any incoming CONNECT packet, no matter the secret or key.
 */
public class AllowAllAuthenticationManager<V extends AbstractAuthContext & SecretSource & ClaimTarget> implements AuthenticationManager<V> {

    /**
     * @return a future which completes the connection attempt allowing it.
     */
    @Override
    public @NotNull CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(final @NotNull V authContext) {
        // Neither key nor secret is read. The future is already complete, and a successful result
        // carries no failure reason.
        return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(authContext, true, null));
    }
}
