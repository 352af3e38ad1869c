package app.auth.manager;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.Duration;

/**
 * Where a control-center login is redirected to, and the state the callback must carry back.
 */
public class LoginRedirectInfo {

    /**
     * How long the user has to log in at the authorization server before the callback is dropped.
     */
    private static final @NotNull Duration CALLBACK_TIMEOUT = Duration.ofMinutes(5);

    private final @NotNull String url;
    private final @NotNull String callbackPath;
    private final @NotNull String state;

    public LoginRedirectInfo(final @NotNull String url, final @NotNull String callbackPath, final @NotNull String state) {
        this.url = url;
        this.callbackPath = callbackPath;
        this.state = state;
    }

    public @NotNull String getUrl() {
        return url;
    }

    public @NotNull String getState() {
        return state;
    }

    public @NotNull Duration getCallbackTimeout() {
        return CALLBACK_TIMEOUT;
    }
}
