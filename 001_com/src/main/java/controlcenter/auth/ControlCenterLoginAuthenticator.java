/*
 * Handles a control center login by pausing the SDK output, running authentication and then
 * authorization on the given executor, and finally granting permissions and resuming the output.
 * Each stage first checks whether the timeout has already cancelled the Async. A cancelled, failed
 * or denied stage throws the shared AbortException, which the final exceptionally handler only
 * traces. Any other exception is logged and, if the Async is still running, recorded as a failure
 * with reason OTHER. The start time taken on entry gives the millisecond durations sent to the
 * metrics on both success and failure.
 */
package controlcenter.auth;

import errors.AbortException;

import monitoring.AuthMetrics;

import accesslog.AccessLogger;

import service.ControlCenterAuthService;

import app.auth.manager.AuthResultCodes;

import auth.ControlCenterAuthContext;

import auth.model.ControlCenterPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports the HiveMQ control center login functionality.
 *
 */
public class ControlCenterLoginAuthenticator implements ControlCenterAuthenticator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ControlCenterLoginAuthenticator.class);

    /**
     * Marks the login as failed and resumes the paused output; it is handed to the metrics
     * recorder together with the Async instead of being called here.
     */
    @NotNull
    private static final Consumer<Async<ControlCenterAuthOutput>> failAuthConsumer = async -> {
        async.getOutput().failAuthentication();
        async.resume();
    };

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final ControlCenterAuthService authService;

    @NotNull
    private final AccessLogger auditor;

    @NotNull
    private final AuthMetrics metrics;

    /**
     * Read once at construction, so every login handled by this instance uses that same duration.
     */
    @NotNull
    final Duration timeout;

    /**
     * Constructor.
     *
     * @param executor    Executor.
     * @param authService Authentication service.
     * @param auditor     Auditor.
     * @param metrics     Authentication metrics.
     * @param entity      {@link RuntimeEntity}.
     */
    public ControlCenterLoginAuthenticator(
            final @NotNull ExecutorService executor,
            final @NotNull ControlCenterAuthService authService,
            final @NotNull AccessLogger auditor,
            final @NotNull AuthMetrics metrics,
            final @NotNull RuntimeEntity entity) {

        this.executor = executor;
        this.authService = authService;
        this.auditor = auditor;
        this.metrics = metrics;
        timeout = entity.getEseTimeout();
    }

    @Override
    public void onLogin(final @NotNull ControlCenterAuthInput input, final @NotNull ControlCenterAuthOutput output) {

        final long startTime = System.nanoTime();
        // Pauses the login until resume is called; if the timeout elapses first, the FAILURE
        // fallback rejects the login and later stages see status CANCELED.
        final Async<ControlCenterAuthOutput> async = output.async(timeout, TimeoutFallback.FAILURE);
        final ControlCenterAuthContext controlCenterAuthContext = ControlCenterAuthContext.create(input, async);

        // Call authentication
        authService.authenticate(controlCenterAuthContext)
                .thenComposeAsync(authResult -> {
                    final Async<ControlCenterAuthOutput> timeoutAsync = authResult.getContext().getAsync();
                    // CANCELED means the timeout has already settled the login, so the output is
                    // left untouched and only an audit entry is written.
                    if (timeoutAsync.getStatus() == Async.Status.CANCELED) {
                        auditor.logFailure(
                                authResult.getContext().getInput(),
                                AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT);
                        throw AbortException.INSTANCE;
                    }
                    if (!authResult.isSuccess()) {
                        // Elapsed time in whole milliseconds by integer division, e.g. 2,750,000
                        // ns gives 2.
                        metrics.recordFailure(timeoutAsync, failAuthConsumer, (System.nanoTime() - startTime) / 1_000_000);
                        auditor.logFailure(authResult.getContext().getInput(),
                                authResult.getFailureReason());
                        throw AbortException.INSTANCE;
                    }

                    auditor.logAuthenticationSuccess(authResult.getContext().getInput());
                    // The future returned by authorize is flattened by thenComposeAsync, so the
                    // next stage receives the authorization result itself.
                    return authService.authorize(authResult);

                }, executor)
                .thenAcceptAsync(authorizeResult -> {

                    final Async<ControlCenterAuthOutput> timeoutAsync = authorizeResult.getContext().getAsync();
                    // Checked again because authorization can outlast the timeout even when
                    // authentication finished in time.
                    if (timeoutAsync.getStatus() == Async.Status.CANCELED) {
                        auditor.logFailure(
                                authorizeResult.getContext().getInput(),
                                AuthResultCodes.AuthFailureReason.AUTHORIZATION_TIMED_OUT);
                        throw AbortException.INSTANCE;
                    }

                    // Apply
                    final ControlCenterAuthOutput controlCenterAuthOutput = timeoutAsync.getOutput();
                    // Converted permissions are collected into a set, so entries that are equal
                    // collapse to one before being added.
                    controlCenterAuthOutput.getUserPermissions()
                            .addAll((authorizeResult.getPermissions()
                                    .stream()
                                    .map(ControlCenterPermission::toUserPermission)
                                    .collect(Collectors.toSet())));

                    // Audit & Metrics
                    auditor.logAuthorizationSuccess(
                            authorizeResult.getContext().getInput(), authorizeResult.getPermissions());
                    metrics.recordSuccess((System.nanoTime() - startTime) / 1000000);

                    // Finish processing
                    controlCenterAuthOutput.authenticateSuccessfully();
                    // Resume comes last, so the paused login is released only after the output
                    // holds both the permissions and the success decision.
                    timeoutAsync.resume();

                }, executor)
                .exceptionally(e -> {
                    // Exceptions thrown in async stages arrive wrapped in a CompletionException,
                    // so both the exception and its cause are checked for the AbortException that
                    // marks an outcome already handled.
                    if (e instanceof AbortException || e.getCause() instanceof AbortException) {
                        logger.trace("Authentication process skipped");
                    } else {
                        logger.error("Unhandled exception in authentication", e.getCause());
                        // Only a still running Async is failed here; a cancelled or resumed one
                        // already has its outcome.
                        if (async.getStatus() == Async.Status.RUNNING) {
                            metrics.recordFailure(async, failAuthConsumer, (System.nanoTime() - startTime) / 1000000);
                            auditor.logFailure(input, AuthResultCodes.AuthFailureReason.OTHER);
                        }
                    }
                    return null;
                });
    }
}
