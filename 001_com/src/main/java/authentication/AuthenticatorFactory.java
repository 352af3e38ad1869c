/*
 * Builds one auth service per configured pipeline, choosing the kind by the pipeline's entity
 * class and using that pipeline's manager from AuthenticationManagerRegistry. A listener pipeline
 * becomes a function stored under its listener name; the function wraps the service in a simple
 * authenticator once a permission creator is supplied. A control-center pipeline and a redirect
 * pipeline each fill one volatile field. create later looks up the client's listener, and the two
 * getters hand out the login authenticators. createPipelines must run first; before that, create
 * yields null authenticators and both getters return null.
 */
package authentication;

import app.auth.manager.AuthenticationManagerRegistry;

import auth.TopicPermissionCreator;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.Authenticator;
import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterRedirectPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;

import controlcenter.auth.ControlCenterLoginAuthenticator;
import controlcenter.enhanced.EnhancedLoginAuthenticator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import permission.TopicPermissionProvider;
import service.ControlCenterAuthService;
import service.EnhancedAuthService;
import service.SimpleAuthService;
import session.SessionProvider;

/**
 * Turns the configured pipelines into authenticators: one per listener for the MQTT clients, and
 * the control-center login and redirect-login authenticators.
 */
@Singleton
public class AuthenticatorFactory {

    /**
     * The authenticator of a client, or null when no pipeline serves its listener.
     */
    public interface ClientAuthenticator {
        /**
         * Each call runs the stored function again, which builds a new SimpleConnectAuthenticator,
         * so calls never share an authenticator instance.
         */
        @Nullable Authenticator authenticator(@NotNull TopicPermissionCreator permissionCreator);
    }

    private final @NotNull AuthenticationManagerRegistry managerRegistry;
    private final @NotNull TopicPermissionProvider permissionProvider;
    private final @NotNull SessionProvider sessionProvider;
    private final @NotNull ListenerProvider listenerProvider;

    /**
     * Keyed by listener name.
     */
    private final @NotNull ConcurrentHashMap<String, Function<TopicPermissionCreator, Authenticator>> listenerAuthenticators =
            new ConcurrentHashMap<>();
    /**
     * Volatile, so a value written by createPipelines is visible to threads calling the getter.
     * With several control-center pipelines, each one overwrites this field, so the last in
     * configuration order wins.
     */
    private volatile @Nullable ControlCenterLoginAuthenticator controlCenterAuthenticator;
    /**
     * Same visibility and last-one-wins rule as the control-center field, for redirect pipelines.
     */
    private volatile @Nullable EnhancedLoginAuthenticator enhancedAuthenticator;

    @Inject
    public AuthenticatorFactory(final @NotNull AuthenticationManagerRegistry managerRegistry,
                                final @NotNull TopicPermissionProvider permissionProvider,
                                final @NotNull SessionProvider sessionProvider,
                                final @NotNull ListenerProvider listenerProvider) {
        this.managerRegistry = managerRegistry;
        this.permissionProvider = permissionProvider;
        this.sessionProvider = sessionProvider;
        this.listenerProvider = listenerProvider;
    }

    /**
     * Needs the managers of every pipeline created in the registry first.
     */
    public void createPipelines(final @NotNull SecurityExtensionConfiguration configuration) {
        // A pipeline whose entity matches none of the three classes is skipped without an error or
        // a log entry.
        for (final PipelineEntity pipeline : configuration.getPipelines()) {
            if (pipeline instanceof ListenerPipelineEntity) {
                final ListenerPipelineEntity listenerPipeline = (ListenerPipelineEntity) pipeline;
                // The service is built once per pipeline, captured by the lambda below, and shared
                // by every authenticator that lambda builds for this listener.
                final SimpleAuthService service = new SimpleAuthService(listenerPipeline,
                        managerRegistry.getManager(pipeline.getName()),
                        sessionProvider.createProcessors(listenerPipeline.getAuthenticationPreprocessors()),
                        sessionProvider.createProcessors(listenerPipeline.getAuthorizationPreprocessors()),
                        permissionProvider);
                // Two pipelines naming the same listener do not both apply; put replaces the
                // earlier entry, so only the later pipeline serves that listener.
                listenerAuthenticators.put(listenerPipeline.getListener(),
                        creator -> listenerProvider.simpleAuthenticator(pipeline.getName(), service, creator));
            } else if (pipeline instanceof ControlCenterPipelineEntity) {
                controlCenterAuthenticator = listenerProvider.controlCenterAuthenticator(pipeline.getName(),
                        new ControlCenterAuthService((ControlCenterPipelineEntity) pipeline, managerRegistry.getManager(pipeline.getName()), permissionProvider));
            } else if (pipeline instanceof ControlCenterRedirectPipelineEntity) {
                enhancedAuthenticator = listenerProvider.enhancedAuthenticator(pipeline.getName(),
                        new EnhancedAuthService((ControlCenterRedirectPipelineEntity) pipeline, managerRegistry.getTypedManager(pipeline.getName()), permissionProvider));
            }
        }
    }

    public @NotNull ClientAuthenticator create(final @NotNull AuthenticatorProviderInput input) {
        // The map is read once, when create runs, and not on each ClientAuthenticator call. A
        // listener entry added after this lookup is not seen by the returned object.
        final Function<TopicPermissionCreator, Authenticator> authenticator =
                listenerAuthenticators.get(input.getConnectionInformation().getListenerName());
        // Example: a client on listener "tcp" that has a pipeline gets a new authenticator on each
        // call. A client on a listener with no entry gets null on every call.
        return creator -> authenticator == null ? null : authenticator.apply(creator);
    }

    /**
     * Null until createPipelines has processed a control-center pipeline.
     */
    public @Nullable ControlCenterLoginAuthenticator getControlCenterAuthenticator() {
        return controlCenterAuthenticator;
    }

    /**
     * Null until createPipelines has processed a redirect pipeline.
     */
    public @Nullable EnhancedLoginAuthenticator getEnhancedAuthenticator() {
        return enhancedAuthenticator;
    }
}
