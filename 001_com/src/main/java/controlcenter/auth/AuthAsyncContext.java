/*
 * Pairs a paused SDK authentication Async with the failure reason to report, so a single consumer
 * can fail and resume the connection using both values together.
 */
package controlcenter.auth;

import app.auth.manager.AuthResultCodes;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;

public class AuthAsyncContext {
    @NotNull
    public final Async<SimpleAuthOutput> async;
    @NotNull
    public final AuthResultCodes.AuthFailureReason reason;

    public AuthAsyncContext(final @NotNull Async<SimpleAuthOutput> async,
                            final @NotNull AuthResultCodes.AuthFailureReason reason) {
        this.async = async;
        this.reason = reason;
    }
}
