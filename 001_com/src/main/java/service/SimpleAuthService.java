/*
 * Handles one CONNECT in two asynchronous steps that a caller chains. authenticate runs the
 * authentication preprocessors over the context and then the authentication manager. authorize
 * runs the authorization preprocessors over the same context and then fetches topic permissions
 * from the pipeline's authorization manager. Preprocessors change the context's variables in
 * place, so values written during authentication are visible to the authorization preprocessors.
 */
package service;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;

import auth.SimpleAuthContext;
import auth.model.MqttClientPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import permission.TopicPermissionProvider;
import processing.VariableProcessor;
import results.AuthorizationResult;
import session.SessionProvider;

/**
 * Runs a listener pipeline for one CONNECT: the authentication preprocessors and manager, then the
 * authorization preprocessors and manager.
 */
public class SimpleAuthService {

    private final @NotNull ListenerPipelineEntity pipeline;
    private final @NotNull AuthenticationManager<SimpleAuthContext> manager;
    /**
     * Kept apart from the authorization list. An empty list makes SessionProvider.process complete
     * at once with the unchanged context, so that phase goes straight to its manager.
     */
    private final @NotNull List<VariableProcessor> authenticationPreprocessors;
    private final @NotNull List<VariableProcessor> authorizationPreprocessors;
    private final @NotNull TopicPermissionProvider permissionProvider;

    public SimpleAuthService(final @NotNull ListenerPipelineEntity pipeline,
                             final @NotNull AuthenticationManager<SimpleAuthContext> manager,
                             final @NotNull List<VariableProcessor> authenticationPreprocessors,
                             final @NotNull List<VariableProcessor> authorizationPreprocessors,
                             final @NotNull TopicPermissionProvider permissionProvider) {
        this.pipeline = pipeline;
        this.manager = manager;
        this.authenticationPreprocessors = authenticationPreprocessors;
        this.authorizationPreprocessors = authorizationPreprocessors;
        this.permissionProvider = permissionProvider;
    }

    public @NotNull CompletableFuture<AuthResultCodes<SimpleAuthContext>> authenticate(final @NotNull SimpleAuthContext context) {
        // The manager starts only after the last authentication preprocessor has completed. A
        // failed preprocessor fails the returned future without calling the manager.
        return SessionProvider.process(authenticationPreprocessors, context).thenCompose(manager::authenticate);
    }

    public @NotNull CompletableFuture<AuthorizationResult<SimpleAuthContext, MqttClientPermission>> authorize(
            final @NotNull AuthResultCodes<SimpleAuthContext> authResult) {
        final SimpleAuthContext context = authResult.getContext();
        // The claim target is read only after the authorization preprocessors have completed, so a
        // preprocessor that rewrites variables changes which permissions are looked up.
        return SessionProvider.process(authorizationPreprocessors, context)
                .thenCompose(c -> permissionProvider.getTopicPermissions(pipeline.getAuthorizationManager(), c.getClaimTarget()))
                .thenApply(permissions -> new AuthorizationResult<>(context, permissions));
    }
}
