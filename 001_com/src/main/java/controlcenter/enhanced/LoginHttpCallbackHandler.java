/*
 * Completes an enhanced control center login when the redirect returns to its callback. It checks
 * the code and state query parameters synchronously and fails at once if either is absent or the
 * state differs from the one issued with the redirect. It then pauses the output, hands the code
 * to the context's secret source, and runs authentication followed by authorization on the
 * executor. The final stage grants permissions and signs the user in under the claimed user name,
 * while a separate handler deals with errors from the earlier stages. One instance is bound to a
 * single issued state value.
 */
package controlcenter.enhanced;

import errors.AbortException;

import monitoring.AuthMetrics;

import service.EnhancedAuthService;

import app.auth.manager.AuthResultCodes;

import accesslog.AccessLogger;

import auth.LoginHttpCallbackContext;

import auth.model.ControlCenterPermission;

import results.EnhancedAuthResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameters;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHttpCallbackHandler implements LoginHttpCallback {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(LoginHttpCallbackHandler.class);

    /**
     * Fails the login and resumes the paused output; it is used both through the metrics recorder
     * and directly when applying the authorization result throws.
     */
    @NotNull
    private static final Consumer<Async<LoginHttpCallbackOutput>> failAuthConsumer = async -> {
        async.getOutput().failAuthentication();
        async.resume();
    };

    /**
     * State issued with the redirect; a callback must present an equal value to proceed.
     */
    @NotNull
    private final String expectedState;

    @NotNull
    private final RuntimeEntity config;

    @NotNull
    private final EnhancedAuthService enhancedAuthService;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final AccessLogger auditor;

    @NotNull
    private final AuthMetrics metrics;

    public LoginHttpCallbackHandler(final @NotNull String expectedState,
                                    final @NotNull RuntimeEntity config,
                                    final @NotNull EnhancedAuthService enhancedAuthService,
                                    final @NotNull ExecutorService executor,
                                    final @NotNull AccessLogger auditor,
                                    final @NotNull AuthMetrics metrics) {
        this.expectedState = expectedState;
        this.config = config;
        this.enhancedAuthService = enhancedAuthService;
        this.executor = executor;
        this.auditor = auditor;
        this.metrics = metrics;
    }

    @Override
    public void onRequest(final @NotNull LoginHttpCallbackInput input,
                          final @NotNull LoginHttpCallbackOutput output) {

        // Read on each request, so every callback uses the currently configured timeout.
        final Duration timeout = config.getEseTimeout();
        final long startTime = System.nanoTime();

        final HttpQueryParameters queryParameters = input.getRequest().getQueryParameters();
        final Optional<String> code = queryParameters.getFirst("code");
        final Optional<String> state = queryParameters.getFirst("state");
        // These checks fail the login synchronously, before any Async exists, so no resume is
        // needed on these paths.
        if (code.isEmpty()) {
            logger.warn("Failing enhanced control center authentication because the query parameter 'code' was not present.");
            output.failAuthentication();
            return;
        }
        if (state.isEmpty()) {
            logger.warn("Failing enhanced control center authentication because the query parameter 'state' was not present.");
            output.failAuthentication();
            return;
        }
        // Compared ignoring case, so a returned state of ABC matches an expected abc.
        if (!(expectedState.equalsIgnoreCase(state.get()))) {
            logger.warn("Failing enhanced control center authentication because secret state does not match.");
            output.failAuthentication();
            return;
        }

        // Pauses the output until resume; once the timeout elapses the status becomes CANCELED,
        // which each later stage checks.
        final Async<LoginHttpCallbackOutput> async = output.async(timeout);
        final LoginHttpCallbackContext loginHttpCallbackContext =
                LoginHttpCallbackContext.create(input, async);

        // Hand the received code to the secret source as UTF-8 bytes
        loginHttpCallbackContext.getSecretSource().secret.setValue(code.get().getBytes(StandardCharsets.UTF_8));

        // Kept in a variable because two separate continuations hang off it: the authorization
        // stage and the error handler.
        final CompletableFuture<EnhancedAuthResult> enhancedAuthOperation =
                enhancedAuthService.authenticate(loginHttpCallbackContext)
                        .thenComposeAsync(authResult -> {

                            // Checks the captured async; once the timeout has cancelled it, the
                            // stage only audits and stops.
                            if (async.getStatus() == Async.Status.CANCELED) {
                                auditor.logFailure(
                                        authResult.getContext().getInput(),
                                        AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT);
                                logger.trace("Authentication process timed out.");
                                throw AbortException.INSTANCE;
                            }
                            // The catch also catches the AbortException thrown for a failed result
                            // and rethrows it. Any other exception is rethrown as well and reaches
                            // the error branch below, which fails the login.
                            try {
                                if (!authResult.isSuccess()) {
                                    // Truncating conversion, e.g. 1,999,999 ns elapsed gives 1 ms.
                                    final long gauge = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                                    metrics.recordFailure(async, failAuthConsumer, gauge);

                                    auditor.logFailure(authResult.getContext().getInput(),
                                            Objects.requireNonNull(authResult.getFailureReason()));
                                    logger.trace("Authentication process failed.");
                                    throw AbortException.INSTANCE;
                                }

                                // The user name comes from the context's claim target and is
                                // written with the success audit entry.
                                final String user = authResult.getContext().getClaimTarget().key.getStringValue();
                                auditor.logAuthenticationSuccess(authResult.getContext().getInput(), user);
                                // The authorization future is flattened by thenComposeAsync, so
                                // the next stage receives its result directly.
                                return enhancedAuthService.authorize(authResult);
                            } catch (final Exception e) {
                                logger.trace("Authentication process timed out.");
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Original Exception: ", e);
                                }
                                throw e;
                            }

                        }, executor);
        // Runs only if authentication and the authorization call completed normally; otherwise the
        // handler attached below deals with the failure.
        enhancedAuthOperation.thenAcceptAsync(result -> {
            final LoginHttpCallbackOutput controlCenterLoginOutput = async.getOutput();

            // The timeout has already settled the login, so only the authorization failure is
            // audited.
            if (async.getStatus() == Async.Status.CANCELED) {
                auditor.logAuthorizationFailure(result.getContext().getInput(),
                        AuthResultCodes.AuthFailureReason.AUTHORIZATION_TIMED_OUT);
                logger.trace("Authentication process timed out.");
                throw AbortException.INSTANCE;
            }
            try {
                // Converted permissions are collected into a set, so equal entries collapse before
                // being added.
                controlCenterLoginOutput.getUserPermissions()
                        .addAll(result.getPermissions()
                                .stream()
                                .map(ControlCenterPermission::toUserPermission)
                                .collect(Collectors.toSet()));
                String user = result.getContext().getClaimTarget().key.getStringValue();
                auditor.logAuthorizationSuccess(user, result.getPermissions());

                final long gauge = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                metrics.recordSuccess(gauge);

                // Sign-in is under the claimed user name, and resume then releases the paused
                // callback response.
                controlCenterLoginOutput.authenticateSuccessfully(user);
                async.resume();
            } catch (final Exception e) {
                logger.trace("Authentication process timed out.");
                if (logger.isDebugEnabled()) {
                    logger.debug("Original Exception: ", e);
                }
                // Any error while applying the result fails the login and resumes, so the paused
                // output does not wait for the timeout.
                failAuthConsumer.accept(async);
            }
        }, executor);

        enhancedAuthOperation.exceptionally(e -> {

            // Errors arrive wrapped in a CompletionException, so the cause is checked; an
            // AbortException means the outcome was already audited and, where needed, failed.
            if (e instanceof AbortException || e.getCause() instanceof AbortException) {
                return null;
            }
            logger.error("Unhandled exception during authentication: ", e);

            try {
                final long gauge = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                // Fails the login with reason OTHER; an error from the metrics or audit call is
                // only logged, so the handler still returns normally.
                metrics.recordFailure(async, failAuthConsumer, gauge);
                auditor.logFailure(input, AuthResultCodes.AuthFailureReason.OTHER);
            } catch (final Exception x) {
                logger.trace("Authentication process timed out.");
                if (logger.isDebugEnabled()) {
                    logger.debug("Original Exception: ", x);
                }
            }
            return null;
        });
    }
}
