/*
 * Checks a parsed FileRealmConfig in place before it is used. validate walks the MQTT roles and
 * users, then the control center roles and users. It drops entries whose ID or name repeats an
 * earlier one, and it logs at debug level for empty permission lists and for shared-only
 * permissions without a shared group. Duplicates are removed through each list's iterator, so the
 * lists the config getters return must support removal. Nothing is rejected outright: validate
 * returns the same config object it received, after these removals.
 */
package filerealm;

import realm.config.ControlCenterConfig;
import realm.config.ControlCenterRole;
import realm.config.ControlCenterUser;
import realm.config.FileRealmConfig;
import realm.config.MqttConfig;
import realm.config.MqttRole;
import realm.config.MqttUser;
import realm.config.PermissionConfig;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A validator that looks for problems with the configuration and logs them for the user.
 */
public class AuthFileValidator {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AuthFileValidator.class);
    private final @NotNull FileRealm realm;

    public AuthFileValidator(final @NotNull FileRealm realm) {
        this.realm = realm;
    }

    /**
     * Always returns its argument, so callers that check for null get the config back with
     * duplicates stripped.
     */
    public @Nullable FileRealmConfig validate(final @NotNull FileRealmConfig config) {
        final MqttConfig mqttConfig = config.getMqtt();
        final ControlCenterConfig ccConfig = config.getControlCenter();

        // An entirely empty config is only reported, not treated as an error; the four checks
        // below then run over empty lists and change nothing.
        if (mqttConfig.getUsers().isEmpty() &&
                mqttConfig.getRoles().isEmpty() &&
                ccConfig.getUsers().isEmpty() &&
                ccConfig.getRoles().isEmpty()) {
            LOG.debug("FileRealm \"{}\" has no permissions configured.", realm.getName());
        }

        validateRoles(mqttConfig.getRoles());
        validateUsers(mqttConfig.getUsers());
        validateControlCenterRoles(ccConfig.getRoles());
        validateControlCenterUsers(ccConfig.getUsers());

        return config;
    }

    /**
     * Keeps the first role for each ID: for roles [a, b, a] the second a is removed and its
     * permissions are never checked, leaving [a, b].
     */
    void validateRoles(final @NotNull List<MqttRole> roles) {
        //the IDs of all valid roles
        final Set<@NotNull String> validRoleIds = new HashSet<>();

        final Iterator<MqttRole> iterator = roles.iterator();
        while (iterator.hasNext()) {
            final MqttRole role = iterator.next();
            if (validRoleIds.contains(role.getId())) {
                LOG.debug("Role \"{}\" in FileRealm \"{}\" has a duplicate ID", role.getId(), realm.getName());
                iterator.remove();
                continue;
            }

            // Only logs problems and leaves the permission list unchanged, so the emptiness check
            // below sees the list as parsed.
            validateRolePermissions(role.getPermissions(), role);

            if (role.getPermissions().isEmpty()) {
                LOG.debug("Role \"{}\" in FileRealm \"{}\" has no valid permissions", role.getId(), realm.getName());
            }

            validRoleIds.add(role.getId());
        }
    }

    /**
     * Same first-wins rule as validateRoles, keyed on the user name. A HashSet holds null like any
     * other value, so a second user with a null name is also dropped.
     */
    void validateUsers(final @NotNull List<MqttUser> users) {
        final Set<String> validUserNames = new HashSet<>();

        final Iterator<MqttUser> iterator = users.iterator();

        while (iterator.hasNext()) {
            final MqttUser user = iterator.next();
            if (validUserNames.contains(user.getName())) {
                LOG.debug("User \"{}\" in FileRealm \"{}\" has a duplicate name",
                        user.getName(),
                        realm.getName());
                iterator.remove();
                continue;
            }
            validateUserPermissions(user.getPermissions(), user);


            if (user.getPermissions().isEmpty()) {
                LOG.debug("User \"{}\" in FileRealm \"{}\" has no valid permissions",
                        user.getName(),
                        realm.getName());
            }
            validUserNames.add(user.getName());
        }
    }

    /**
     * Control center permissions are plain strings, so roles here get no per-permission check;
     * only repeated IDs are removed and empty permission lists logged.
     */
    void validateControlCenterRoles(final @NotNull List<ControlCenterRole> roles) {
        final Set<@NotNull String> validRoleIds = new HashSet<>();

        final Iterator<ControlCenterRole> iterator = roles.iterator();
        while (iterator.hasNext()) {
            final ControlCenterRole role = iterator.next();
            if (validRoleIds.contains(role.getId())) {
                LOG.debug("Control center role \"{}\" in FileRealm \"{}\" has a duplicate ID", role.getId(), realm.getName());
                iterator.remove();
                continue;
            }

            if (role.getPermissions().isEmpty()) {
                LOG.debug("Control center role \"{}\" in FileRealm \"{}\" has no valid permissions", role.getId(), realm.getName());
            }

            validRoleIds.add(role.getId());
        }
    }

    /**
     * Mirrors validateControlCenterRoles for users, keyed on name; the first user with a given
     * name is kept.
     */
    void validateControlCenterUsers(final @NotNull List<ControlCenterUser> users) {
        final Set<String> validUserNames = new HashSet<>();

        final Iterator<ControlCenterUser> iterator = users.iterator();

        while (iterator.hasNext()) {
            final ControlCenterUser user = iterator.next();
            if (validUserNames.contains(user.getName())) {
                LOG.debug("Control center user \"{}\" in FileRealm \"{}\" has a duplicate name",
                        user.getName(),
                        realm.getName());
                iterator.remove();
                continue;
            }

            if (user.getPermissions().isEmpty()) {
                LOG.debug("Control center user \"{}\" in FileRealm \"{}\" has no valid permissions",
                        user.getName(),
                        realm.getName());
            }

            validUserNames.add(user.getName());
        }
    }

    /**
     * Builds the label used in the log line, for example role "admin" for a role with ID admin.
     */
    void validateRolePermissions(final @NotNull List<PermissionConfig> permissions, final @NotNull MqttRole role) {
        validatePermissions(permissions, String.format("role \"%s\"", role.getId()));
    }

    void validateUserPermissions(final @NotNull List<PermissionConfig> permissions, final @NotNull MqttUser user) {
        validatePermissions(permissions, String.format("user \"%s\"", user.getName()));
    }

    /**
     * Flags a permission only when sharedSubscription is exactly SHARED and its group is empty.
     * ALL and other values are never reported, and the permission stays in the list either way.
     */
    void validatePermissions(final @NotNull List<PermissionConfig> permissions, final @NotNull String name) {

        permissions.forEach(permission -> {
            if (permission.getSharedSubscription() == TopicPermission.SharedSubscription.SHARED && permission.getSharedGroup().isEmpty()) {
                LOG.debug("A permission for {} in FileRealm \"{}\" only allows shared subscriptions but does not " +
                        "specify a shared group", name, realm
                        .getName());
            }
        });

    }

}
