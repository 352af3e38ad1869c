package results;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * Outcome of the authorization step of a pipeline: the authenticated context and the permissions
 * its authorization manager granted.
 *
 * @param <C> the context type
 * @param <P> the permission type
 */
public class AuthorizationResult<C, P> {

    private final @NotNull C context;
    private final @NotNull List<P> permissions;

    public AuthorizationResult(final @NotNull C context, final @NotNull List<P> permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public @NotNull C getContext() {
        return context;
    }

    public @NotNull List<P> getPermissions() {
        return permissions;
    }
}
