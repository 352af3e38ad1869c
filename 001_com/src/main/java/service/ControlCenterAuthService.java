/*
 * Serves a control-center login in two asynchronous steps that a caller chains. authenticate fills
 * the context's secret source and hands the context to the authentication manager. authorize takes
 * the manager's result, asks the permission provider for the grants of the pipeline's
 * authorization manager on the context's claim target, and wraps them with that context. Both
 * steps work on the same context object, so authorize sees whatever authentication left in it.
 */
package service;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;

import auth.ControlCenterAuthContext;
import auth.model.ControlCenterPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import permission.TopicPermissionProvider;
import results.AuthorizationResult;

/**
 * Runs the control-center-pipeline for one login: the username and password become the
 * authentication key and secret of the authentication manager, then the authorization manager
 * grants the control-center permissions.
 */
public class ControlCenterAuthService {

    private final @NotNull ControlCenterPipelineEntity pipeline;
    private final @NotNull AuthenticationManager<ControlCenterAuthContext> manager;
    private final @NotNull TopicPermissionProvider permissionProvider;

    public ControlCenterAuthService(final @NotNull ControlCenterPipelineEntity pipeline,
                                    final @NotNull AuthenticationManager<ControlCenterAuthContext> manager,
                                    final @NotNull TopicPermissionProvider permissionProvider) {
        this.pipeline = pipeline;
        this.manager = manager;
        this.permissionProvider = permissionProvider;
    }

    public @NotNull CompletableFuture<AuthResultCodes<ControlCenterAuthContext>> authenticate(final @NotNull ControlCenterAuthContext context) {
        // The manager is given only the context, so the credentials must be in its secret source
        // before the call: the username as a string key and the password as UTF-8 bytes, e.g.
        // "pw1" becomes three bytes.
        context.getSecretSource().key.setStringValue(context.getInput().getUsername());
        context.getSecretSource().secret.setValue(context.getInput().getPassword().getBytes(StandardCharsets.UTF_8));
        return manager.authenticate(context);
    }

    public @NotNull CompletableFuture<AuthorizationResult<ControlCenterAuthContext, ControlCenterPermission>> authorize(
            final @NotNull AuthResultCodes<ControlCenterAuthContext> authResult) {
        // The context comes from the authentication result, so the claim target is whatever
        // authentication left there.
        final ControlCenterAuthContext context = authResult.getContext();
        return permissionProvider.getControlCenterPermissions(pipeline.getAuthorizationManager(), context.getClaimTarget())
                .thenApply(permissions -> new AuthorizationResult<>(context, permissions));
    }
}
