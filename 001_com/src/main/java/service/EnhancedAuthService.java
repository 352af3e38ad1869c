/*
 * Covers both halves of a browser redirect login. getRedirectInfo asks the OAuth manager where to
 * send the user. When the callback arrives, authenticate passes the filled context to that same
 * manager, and authorize turns its result into an EnhancedAuthResult. The redirect and the
 * callback are separate calls, and this class keeps nothing between them beyond the three final
 * fields set at construction.
 */
package service;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.LoginRedirectInfo;
import app.auth.manager.OAuthManager;

import auth.LoginHttpCallbackContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterRedirectPipelineEntity;

import java.util.concurrent.CompletableFuture;

import permission.TopicPermissionProvider;
import results.EnhancedAuthResult;

/**
 * Runs the control-center-redirect-pipeline: the redirect to the OAuth realm, then, on the
 * callback, the authorization code exchange and the control-center permissions.
 */
public class EnhancedAuthService {

    private final @NotNull ControlCenterRedirectPipelineEntity pipeline;
    private final @NotNull OAuthManager<LoginHttpCallbackContext> manager;
    private final @NotNull TopicPermissionProvider permissionProvider;

    public EnhancedAuthService(final @NotNull ControlCenterRedirectPipelineEntity pipeline,
                               final @NotNull OAuthManager<LoginHttpCallbackContext> manager,
                               final @NotNull TopicPermissionProvider permissionProvider) {
        this.pipeline = pipeline;
        this.manager = manager;
        this.permissionProvider = permissionProvider;
    }

    /**
     * Delegates entirely to the manager. Each call gets a new redirect from the manager, and
     * nothing is stored here.
     */
    public @NotNull LoginRedirectInfo getRedirectInfo() {
        return manager.createLoginRedirect();
    }

    /**
     * The callback handler has put the authorization code into the context's secret.
     */
    public @NotNull CompletableFuture<AuthResultCodes<LoginHttpCallbackContext>> authenticate(final @NotNull LoginHttpCallbackContext context) {
        return manager.authenticate(context);
    }

    public @NotNull CompletableFuture<EnhancedAuthResult> authorize(final @NotNull AuthResultCodes<LoginHttpCallbackContext> authResult) {
        final LoginHttpCallbackContext context = authResult.getContext();
        // Permissions come from the pipeline's authorization manager for the claim target that
        // authentication left in the context. The same context object is kept in the result.
        return permissionProvider.getControlCenterPermissions(pipeline.getAuthorizationManager(), context.getClaimTarget())
                .thenApply(permissions -> new EnhancedAuthResult(context, permissions));
    }
}
