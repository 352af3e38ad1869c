package auth.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One control center permission string and where it came from (the user, role or entry that
 * granted it).
 */
public class ControlCenterPermission {

    private final @NotNull String permissionString;
    private final @NotNull String from;

    public ControlCenterPermission(final @NotNull String permissionString, final @NotNull String from) {
        this.permissionString = permissionString;
        this.from = from;
    }

    public @NotNull String getPermissionString() {
        return permissionString;
    }

    public @NotNull String getFrom() {
        return from;
    }

    /**
     * The form the control center output's permission set holds: the permission string itself.
     */
    public @NotNull String toUserPermission() {
        return permissionString;
    }
}
