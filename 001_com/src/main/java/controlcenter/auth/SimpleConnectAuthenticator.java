/*
 * Authenticates MQTT clients on connect by pausing the SDK output, then authenticating and
 * authorizing through the service on the given executor. The granted permissions go through the
 * permission creator's variable substitution and conversion to SDK topic permissions, become the
 * client's default permissions, and the connection is resumed. A timeout rejects the client with
 * NOT_AUTHORIZED and a preset reason text; later stages detect CANCELED and only audit. Failures
 * pass through AuthAsyncContext, so the consumer can send NOT_AUTHORIZED with a description of the
 * specific reason. Stages that end early throw the shared AbortException, which the final handler
 * only traces; other errors are logged and fail a still running connection with reason OTHER.
 */
package controlcenter.auth;

import errors.AbortException;

import monitoring.AuthMetrics;

import accesslog.AccessLogger;

import service.SimpleAuthService;

import app.auth.manager.AuthResultCodes;

import auth.SimpleAuthContext;

import auth.TopicPermissionCreator;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConnectAuthenticator implements SimpleAuthenticator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SimpleConnectAuthenticator.class);

    /**
     * Rejects the connection with NOT_AUTHORIZED and a description of the carried reason, then
     * resumes; bundling both in AuthAsyncContext lets one consumer get the reason through the
     * metrics recorder.
     */
    @NotNull
    private static final Consumer<AuthAsyncContext> failAuthConsumer = context -> {
        context.async.getOutput().failAuthentication(ConnackReasonCode.NOT_AUTHORIZED,
                AccessLogger.describeFailureReason(context.reason));
        context.async.resume();
    };

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final SimpleAuthService authService;

    @NotNull
    private final AccessLogger auditor;

    @NotNull
    private final TopicPermissionCreator permissionService;

    @NotNull
    private final AuthMetrics metrics;

    @NotNull
    final Duration timeout;

    /**
     * Computed once when the class loads and given to the SDK as the reason text used when the
     * Async times out.
     */
    @NotNull
    static final String timeoutReason =
            AccessLogger.describeFailureReason(
                    AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT);

    /**
     * Constructor.
     *
     * @param executor      Executor.
     * @param authService   Authentication service.
     * @param auditor       Auditor.
     * @param permissionService create permission objects for the HiveMQ SDK
     * @param entity        {@link RuntimeEntity}.
     * @param metrics       Authentication metrics.
     */
    public SimpleConnectAuthenticator(
            final @NotNull ExecutorService executor,
            final @NotNull SimpleAuthService authService,
            final @NotNull AccessLogger auditor,
            final @NotNull TopicPermissionCreator permissionService,
            final @NotNull RuntimeEntity entity,
            final @NotNull AuthMetrics metrics) {

        this.executor = executor;
        this.authService = authService;
        this.auditor = auditor;
        this.permissionService = permissionService;
        this.metrics = metrics;
        // Read once here, so every connect handled by this instance uses the same timeout.
        timeout = entity.getEseTimeout();
    }

    @Override
    public void onConnect(final @NotNull SimpleAuthInput input, final @NotNull SimpleAuthOutput output) {

        // Timeout gets handled by ESE framework
        final Async<SimpleAuthOutput> async =
                output.async(timeout, TimeoutFallback.FAILURE, ConnackReasonCode.NOT_AUTHORIZED, timeoutReason);

        // Durations reported to the metrics are measured from this point, in whole milliseconds.
        final long start = System.nanoTime();

        final SimpleAuthContext simpleAuthContext = SimpleAuthContext.create(input, async);

        // Authenticate, maybe authorize, and finish processing.
        authService.authenticate(simpleAuthContext)
                .thenComposeAsync(authResult -> {
                    final Async<SimpleAuthOutput> simpleAuthOutputAsync = authResult.getContext().getAsync();
                    // CANCELED means the timeout fallback has already rejected the client, so
                    // nothing is written to the output.
                    if (simpleAuthOutputAsync.getStatus() == Async.Status.CANCELED) {
                        auditor.logFailure(
                                authResult.getContext().getInput(),
                                AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT);
                        throw AbortException.INSTANCE;
                    }

                    if (!authResult.isSuccess()) {
                        final AuthResultCodes.AuthFailureReason reason = authResult.getFailureReason();
                        // Checked only when assertions are enabled in the JVM.
                        assert reason != null : "Reason cannot be null in the not success case.";
                        final AuthAsyncContext ctx =
                                new AuthAsyncContext(simpleAuthOutputAsync, reason);
                        // Integer division truncates, e.g. 40,900,000 ns elapsed is reported as 40
                        // ms.
                        metrics.recordFailure(ctx, failAuthConsumer, (System.nanoTime() - start) / 1000000);

                        auditor.logFailure(simpleAuthContext.getInput(),
                                reason);
                        throw AbortException.INSTANCE;
                    }

                    auditor.logAuthenticationSuccess(simpleAuthContext.getInput());
                    // authorize returns a future that thenComposeAsync flattens, so the next stage
                    // gets the authorization result directly.
                    return authService.authorize(authResult);

                }, executor)
                .thenAcceptAsync(authorizeResult -> {

                    final Async<SimpleAuthOutput> simpleAuthOutputAsync = authorizeResult.getContext().getAsync();
                    // Checked again because authorization can run past the timeout even after
                    // authentication finished in time.
                    if (simpleAuthOutputAsync.getStatus() == Async.Status.CANCELED) {
                        auditor.logFailure(
                                authorizeResult.getContext().getInput(),
                                AuthResultCodes.AuthFailureReason.AUTHORIZATION_TIMED_OUT);
                        throw AbortException.INSTANCE;
                    }
                    // The substituted list feeds both createPermissions and the audit entry, so
                    // the log records the permissions as they stand after substitution.
                    final List filledPermissions =
                            permissionService.substituteVariables(authorizeResult.getPermissions(), authorizeResult.getContext());
                    final List<TopicPermission> permissions = permissionService.createPermissions(filledPermissions);

                    // Apply permissions
                    final SimpleAuthOutput simpleAuthOutput = simpleAuthOutputAsync.getOutput();
                    // Permissions must be added before authenticateSuccessfully and resume below,
                    // so they are in place when the client is admitted.
                    simpleAuthOutput.getDefaultPermissions().addAll(permissions);

                    // Audit & Metrics
                    auditor.logAuthorizationSuccess(
                            authorizeResult.getContext().getInput(), filledPermissions);
                    metrics.recordSuccess((System.nanoTime() - start) / 1000000);

                    // Finish processing
                    simpleAuthOutput.authenticateSuccessfully();
                    // Resume last, once the output holds both the permissions and the success
                    // decision.
                    simpleAuthOutputAsync.resume();

                }, executor)
                .exceptionally(e -> {
                    // Stage exceptions arrive wrapped in a CompletionException, so the cause is
                    // checked too; an AbortException means the outcome was already handled.
                    if (e instanceof AbortException || e.getCause() instanceof AbortException) {
                        logger.trace("Authentication process skipped");
                    } else {
                        logger.error("Unhandled exception in authentication", e.getCause());
                        // A running Async still awaits a decision, so it is failed with reason
                        // OTHER; a cancelled or resumed one is left alone.
                        if (async.getStatus() == Async.Status.RUNNING) {
                            metrics.recordFailure(
                                    new AuthAsyncContext(async, AuthResultCodes.AuthFailureReason.OTHER),
                                    failAuthConsumer,
                                    (System.nanoTime() - start) / 1000000);
                            auditor.logFailure(input, AuthResultCodes.AuthFailureReason.OTHER);
                        }
                    }
                    return null;
                });
    }
}
