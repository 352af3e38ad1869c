/*
 * Contract for authenticating a context that supplies a secret and receives claims, with the
 * outcome delivered asynchronously as AuthResultCodes.
 */
package app.auth.manager;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

import java.util.concurrent.CompletableFuture;

public interface AuthenticationManager<V extends AbstractAuthContext & SecretSource & ClaimTarget> {

    @NotNull
    CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(@NotNull V authContext);
}
