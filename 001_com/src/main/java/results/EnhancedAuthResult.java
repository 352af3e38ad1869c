/*
 * Fixes the generic result to the redirect callback context and control-center permissions, so the
 * redirect service can return one named type.
 */
package results;

import auth.LoginHttpCallbackContext;
import auth.model.ControlCenterPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * Authorization outcome of a control-center redirect login.
 */
public class EnhancedAuthResult extends AuthorizationResult<LoginHttpCallbackContext, ControlCenterPermission> {

    public EnhancedAuthResult(final @NotNull LoginHttpCallbackContext context, final @NotNull List<ControlCenterPermission> permissions) {
        super(context, permissions);
    }
}
