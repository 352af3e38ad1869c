package app.auth.manager;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Outcome of one authentication: the context it ran on, whether it succeeded and, if not, why.
 *
 * @param <V> the type of context that was authenticated
 */
public interface AuthResultCodes<V> {

    /**
     * Why an authentication failed. AccessLogger counts and describes each of these.
     */
    enum AuthFailureReason {
        UNKNOWN_KEY,
        WRONG_SECRET,
        VALIDATION_FAILED,
        AUTHENTICATION_TIMED_OUT,
        AUTHORIZATION_TIMED_OUT,
        OTHER
    }

    @NotNull V getContext();

    boolean isSuccess();

    /**
     * Null for a successful result.
     */
    @Nullable AuthFailureReason getFailureReason();
}
