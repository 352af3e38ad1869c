// The broker stand-in (a stand-in for the host broker): the outputs it hands to an extension and the decision
// it reads back from them. An output that the extension pauses (async) is decided when the extension resumes
// it; when the timeout passes first, the FAILURE fallback fails it with the given reason and the status becomes
// CANCELED, and anything the extension decides afterwards is ignored.
package stubs.broker;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class Outcome<T> implements Async<T> {

    private final @NotNull CompletableFuture<Void> resumed = new CompletableFuture<>();
    private volatile @NotNull Status status = Status.RUNNING;
    private @Nullable Duration timeout;
    private @Nullable String timeoutReason;
    private boolean finished;
    private boolean success;
    @NotNull String reason = "no decision";

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull T getOutput() {
        return (T) this;
    }

    @Override
    public void resume() {
        resumed.complete(null);
    }

    @Override
    public @NotNull Status getStatus() {
        return status;
    }

    /** Pauses the output until resume() or the timeout. */
    @NotNull Async<T> pause(final @NotNull Duration timeout, final @NotNull String timeoutReason) {
        this.timeout = timeout;
        this.timeoutReason = timeoutReason;
        return this;
    }

    /** Records the extension's decision, unless the outcome is already fixed. */
    synchronized void decide(final boolean success, final @NotNull String reason) {
        if (!finished && status == Status.RUNNING) {
            this.success = success;
            this.reason = reason;
        }
    }

    /**
     * Waits for the outcome (at once when not paused, else until resume or the timeout, when the fallback
     * fails it), fixes it and tells whether it succeeded; then takes a copy of the output's values (fix()).
     */
    boolean await() throws InterruptedException {
        if (timeout != null) {
            try {
                resumed.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (final TimeoutException e) {
                synchronized (this) {
                    if (!resumed.isDone()) {
                        status = Status.CANCELED;
                        success = false;
                        reason = timeoutReason;
                    }
                }
            } catch (final ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (this) {
            finished = true;
            fix();
            return success;
        }
    }

    /** Copies the output's values at the moment the outcome is fixed. */
    void fix() {
    }

    /** The output of a CONNECT authentication. */
    static final class Connect extends Outcome<SimpleAuthOutput> implements SimpleAuthOutput {

        private final @NotNull List<TopicPermission> permissions = new ArrayList<>();
        @NotNull List<TopicPermission> granted = List.of();

        @Override
        public @NotNull Async<SimpleAuthOutput> async(final @NotNull Duration timeout, final @NotNull TimeoutFallback fallback,
                                                      final @NotNull ConnackReasonCode reasonCode, final @NotNull String reasonString) {
            return pause(timeout, reasonString);
        }

        @Override
        public void failAuthentication(final @NotNull ConnackReasonCode reasonCode, final @NotNull String reasonString) {
            decide(false, reasonString);
        }

        @Override
        public void authenticateSuccessfully() {
            decide(true, "");
        }

        @Override
        public @NotNull List<TopicPermission> getDefaultPermissions() {
            return permissions;
        }

        @Override
        void fix() {
            granted = List.copyOf(permissions);
        }
    }

    /** The output of a control-center login with username and password. */
    static final class Login extends Outcome<ControlCenterAuthOutput> implements ControlCenterAuthOutput {

        private final @NotNull Set<String> permissions = new HashSet<>();
        @NotNull Set<String> granted = Set.of();

        @Override
        public @NotNull Async<ControlCenterAuthOutput> async(final @NotNull Duration timeout, final @NotNull TimeoutFallback fallback) {
            return pause(timeout, "timed out");
        }

        @Override
        public void failAuthentication() {
            decide(false, "failed");
        }

        @Override
        public void authenticateSuccessfully() {
            decide(true, "");
        }

        @Override
        public @NotNull Set<String> getUserPermissions() {
            return permissions;
        }

        @Override
        void fix() {
            granted = Set.copyOf(permissions);
        }
    }

    /** The output of the request that comes back after a control-center redirect. */
    static final class Callback extends Outcome<LoginHttpCallbackOutput> implements LoginHttpCallbackOutput {

        private final @NotNull Set<String> permissions = new HashSet<>();
        @NotNull Set<String> granted = Set.of();

        @Override
        public @NotNull Async<LoginHttpCallbackOutput> async(final @NotNull Duration timeout) {
            return pause(timeout, "timed out");
        }

        @Override
        public void failAuthentication() {
            decide(false, "failed");
        }

        /** The reason of a success is the user's name. */
        @Override
        public void authenticateSuccessfully(final @NotNull String username) {
            decide(true, username);
        }

        @Override
        public @NotNull Set<String> getUserPermissions() {
            return permissions;
        }

        @Override
        void fix() {
            granted = Set.copyOf(permissions);
        }
    }

    /** The output of loading the control-center login page: a redirect or a failure, never paused. */
    static final class Redirect extends Outcome<LoginLoadOutput> implements LoginLoadOutput {

        @Nullable URL url;
        @Nullable Duration callbackTimeout;
        @Nullable LoginHttpCallback callback;

        @Override
        public synchronized void redirectUser(final @NotNull URL url, final @NotNull Duration callbackTimeout,
                                              final @NotNull LoginHttpCallback callback) {
            this.url = url;
            this.callbackTimeout = callbackTimeout;
            this.callback = callback;
            decide(true, "");
        }

        @Override
        public void failAuthentication() {
            decide(false, "failed");
        }
    }
}
