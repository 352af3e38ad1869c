/*
 * Immutable result record: the constructor stores the context, success flag and failure reason,
 * and each getter returns its value unchanged.
 */
package app.auth.manager;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The result every authentication manager completes its future with.
 */
public class DefaultAuthenticationResult<V> implements AuthResultCodes<V> {

    private final @NotNull V context;
    private final boolean success;
    private final @Nullable AuthFailureReason failureReason;

    /**
     * The constructor does not check that the flag and reason agree. Callers keep the rule
     * themselves: a null reason when success is true, and a reason when it is false.
     */
    public DefaultAuthenticationResult(final @NotNull V context,
                                       final boolean success,
                                       final @Nullable AuthFailureReason failureReason) {
        this.context = context;
        this.success = success;
        this.failureReason = failureReason;
    }

    @Override
    public @NotNull V getContext() {
        return context;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public @Nullable AuthFailureReason getFailureReason() {
        return failureReason;
    }
}
