/*
 * Every method returns a new authenticator on each call. All of them share the one executor,
 * access logger, runtime settings and metric registry injected here. AuthenticatorFactory calls
 * the two login methods once per pipeline. It calls simpleAuthenticator every time a listener's
 * ClientAuthenticator is asked for an authenticator.
 */
package authentication;

import accesslog.AccessLogger;

import auth.TopicPermissionCreator;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import controlcenter.auth.ControlCenterLoginAuthenticator;
import controlcenter.auth.SimpleConnectAuthenticator;
import controlcenter.enhanced.EnhancedLoginAuthenticator;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import monitoring.AuthMetrics;
import service.ControlCenterAuthService;
import service.EnhancedAuthService;
import service.SimpleAuthService;

/**
 * Builds the authenticators that the broker calls, around the services of a pipeline, each with
 * the access log, the timeout of the runtime settings and the metrics of its pipeline.
 */
@Singleton
public class ListenerProvider {

    private final @NotNull ExecutorService executor;
    private final @NotNull AccessLogger accessLogger;
    private final @NotNull RuntimeEntity runtimeEntity;
    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public ListenerProvider(final @NotNull ExecutorService executor,
                            final @NotNull AccessLogger accessLogger,
                            final @NotNull RuntimeEntity runtimeEntity,
                            final @NotNull MetricRegistry metricRegistry) {
        this.executor = executor;
        this.accessLogger = accessLogger;
        this.runtimeEntity = runtimeEntity;
        this.metricRegistry = metricRegistry;
    }

    /**
     * The permission creator is the only per-client argument. The pipeline name and service are
     * fixed by the function AuthenticatorFactory stores for the listener.
     */
    public @NotNull SimpleConnectAuthenticator simpleAuthenticator(final @NotNull String pipeline,
                                                                   final @NotNull SimpleAuthService service,
                                                                   final @NotNull TopicPermissionCreator permissionCreator) {
        // A fresh AuthMetrics is made for the pipeline name on every call. For simple
        // authenticators, that means one per client request rather than one per pipeline.
        return new SimpleConnectAuthenticator(executor, service, accessLogger, permissionCreator, runtimeEntity,
                new AuthMetrics(metricRegistry, pipeline));
    }

    public @NotNull ControlCenterLoginAuthenticator controlCenterAuthenticator(final @NotNull String pipeline,
                                                                               final @NotNull ControlCenterAuthService service) {
        // Here the metrics come before the runtime settings, unlike the simple authenticator's
        // constructor, so keep the order when editing.
        return new ControlCenterLoginAuthenticator(executor, service, accessLogger, new AuthMetrics(metricRegistry, pipeline), runtimeEntity);
    }

    public @NotNull EnhancedLoginAuthenticator enhancedAuthenticator(final @NotNull String pipeline,
                                                                     final @NotNull EnhancedAuthService service) {
        // EnhancedLoginAuthenticator takes the service and runtime settings first and the executor
        // third, an order unlike the other two constructors.
        return new EnhancedLoginAuthenticator(service, runtimeEntity, executor, accessLogger, new AuthMetrics(metricRegistry, pipeline));
    }
}
