/*
 * Holds the permissions of one parsed FileRealmConfig in four maps keyed by role ID or user name,
 * for MQTT topics and for control center resources. reload clears and refills all four under the
 * write lock. The two lookup methods read them under the read lock on the given executor, so a
 * lookup sees either the old or the new config in full. A lookup concatenates the exact user entry
 * with the entries for every name the roles value resolves to, user permissions first.
 */
package filerealm;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.MqttActivity;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.Qos;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.Retain;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.SharedSubscription;

import repository.PermissionRepository;
import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;
import realm.config.ControlCenterRole;
import realm.config.ControlCenterUser;
import realm.config.FileRealmConfig;
import realm.config.MqttRole;
import realm.config.MqttUser;
import realm.config.PermissionConfig;
import variables.StringVariable;
import placeholder.PlaceholderExpander;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class FilePermissionRepository implements PermissionRepository {

    private final @NotNull ExecutorService executor;

    /**
     * Guards all four maps: reload is the only writer, and the async lookups are the readers.
     */
    private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();

    private final @NotNull PlaceholderExpander placeholderExpander;

    /**
     * Each value is an ImmutableList built by the load methods.
     */
    private final @NotNull Map<String, List<MqttClientPermission>> userPermissions;
    private final @NotNull Map<String, List<MqttClientPermission>> rolePermissions;

    private final @NotNull Map<String, List<ControlCenterPermission>> userControlCenterPermissions;
    private final @NotNull Map<String, List<ControlCenterPermission>> roleControlCenterPermissions;

    FilePermissionRepository(final @NotNull ExecutorService executor, final @NotNull FileRealmConfig config) {
        this.executor = executor;
        userPermissions = new HashMap<>();
        rolePermissions = new HashMap<>();
        userControlCenterPermissions = new HashMap<>();
        roleControlCenterPermissions = new HashMap<>();
        // reload uses only the maps, not placeholderExpander, so it can run before that field is
        // set.
        reload(config);
        // resolve turns the roles value into the list of role names that collectForNames looks up.
        placeholderExpander = new PlaceholderExpander("{{", "}}", "file-permission-repository");
    }

    @Override
    public @NotNull CompletableFuture<List<MqttClientPermission>> getTopicPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {

        // Runs on the supplied executor, so the read lock is taken and released on that thread and
        // the caller's thread never waits for a reload.
        return CompletableFuture.supplyAsync(() -> {
            final Lock readLock = lock.readLock();
            readLock.lock();
            try {
                // Example: user alice has 2 permissions and the roles value resolves to [admin,
                // guest] with 3 and 0 entries. The result holds alice's 2, then admin's 3, for 5
                // in all.
                ImmutableList.Builder<MqttClientPermission> builder = ImmutableList.builder();

                //add user permissions (explicit lookup)
                builder.addAll(lookupExact(user, userPermissions));

                //add role permission
                builder.addAll(lookupExpanded(roles, rolePermissions));
                return builder.build();
            } finally {
                readLock.unlock();
            }
        }, executor);
    }

    @Override
    public @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {

        // Same locking and ordering as getTopicPermissions, over the control center maps.
        return CompletableFuture.supplyAsync(() -> {
            final Lock readLock = lock.readLock();
            readLock.lock();
            try {
                ImmutableList.Builder<ControlCenterPermission> builder = ImmutableList.builder();

                //add user permissions (explicit lookup)
                builder.addAll(lookupExact(user, userControlCenterPermissions));

                //add role permission
                builder.addAll(lookupExpanded(roles, roleControlCenterPermissions));
                return builder.build();
            } finally {
                readLock.unlock();
            }
        }, executor);

    }

    /**
     * Looks up the policies in the given map based on the supplied variable.
     *
     * @param variable variable whose string value (if present) will be expanded. Each result will be looked up in
     *                 the map exactly.
     * @param map      map in which to look for potential hits
     * @param <T>      either {@link MqttClientPermission} {@link ControlCenterPermission}
     * @return the union of the policy lists for all non-null results
     */
    private <T> @NotNull List<T> lookupExpanded(
            final @NotNull StringVariable variable,
            final @NotNull Map<String, List<T>> map) {
        // A null or empty roles value yields no role permissions and never calls the expander.
        final String value = variable.getStringValue();
        if (value == null || value.isEmpty()) {
            return ImmutableList.of();
        }
        return collectForNames(placeholderExpander.resolve(value), map);
    }

    /**
     * For each of the supplied names, collect permissions from the map.
     *
     * @param names names to look for
     * @param map   map in which to look for potential hits
     * @param <T>   either {@link MqttClientPermission} {@link ControlCenterPermission}
     * @return the union of the policy lists for all non-null results
     */
    private <T> @NotNull List<T> collectForNames(
            final @NotNull List<String> names,
            final @NotNull Map<String, List<T>> map) {
        // Names missing from the map add nothing. A name that appears twice adds its list twice,
        // since entries are concatenated in name order without removing repeats.
        return names.stream()
                .flatMap(name -> map.getOrDefault(name, ImmutableList.of()).stream())
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Looks up the policies in the given map based on the given variable.
     *
     * @param variable variable whose string value will be looked up exactly.
     * @param map      map in which to look for potential hits
     * @param <T>      either {@link MqttClientPermission} {@link ControlCenterPermission}
     * @return the policy list for the value, or an empty list
     */
    private <T> @NotNull List<T> lookupExact(
            final @NotNull StringVariable variable,
            final @NotNull Map<String, List<T>> map) {
        // Only the exact string value is matched. A null value finds nothing, because the user
        // loaders skip null names and so no null key is stored.
        return map.getOrDefault(variable.getStringValue(), ImmutableList.of());
    }

    /**
     * Each permission config becomes one MqttClientPermission tagged with the role ID. If two
     * roles share an ID, the later one's list replaces the earlier in the map.
     */
    private void loadRoles(final @NotNull List<MqttRole> roles) {

        for (final MqttRole role : roles) {
            final String roleName = role.getId();
            final List<PermissionConfig> permissionConfigs = role.getPermissions();

            final ImmutableList.Builder<MqttClientPermission> builder = ImmutableList.builder();

            for (PermissionConfig permission : permissionConfigs) {
                builder.add(toTopicPermission(permission, roleName));
            }

            rolePermissions.put(roleName, builder.build());
        }
    }

    /**
     * Each permission string becomes one ControlCenterPermission tagged with the role ID; the
     * later of two roles with the same ID wins.
     */
    private void loadControlCenterRoles(final @NotNull List<ControlCenterRole> roles) {
        for (final ControlCenterRole role : roles) {
            final String roleName = role.getId();
            final List<String> permissionConfigs = role.getPermissions();

            final ImmutableList.Builder<ControlCenterPermission> builder = ImmutableList.builder();

            for (String permission : permissionConfigs) {
                builder.add(new ControlCenterPermission(permission, roleName));
            }

            roleControlCenterPermissions.put(roleName, builder.build());
        }
    }

    private void loadUsers(final @NotNull List<MqttUser> users) {
        for (MqttUser user : users) {
            final String userName = user.getName();
            // Users without a name cannot be looked up, so they are skipped instead of being
            // stored under a null key.
            if (userName == null) {
                continue;
            }

            final ImmutableList.Builder<MqttClientPermission> builder = ImmutableList.builder();

            builder.addAll(user.getPermissions().stream()
                    .map(perm -> toTopicPermission(perm, userName))
                    .collect(Collectors.toList()));

            // A repeated user name replaces the earlier user's permissions.
            this.userPermissions.put(userName, builder.build());

        }
    }

    private void loadControlCenterUsers(final @NotNull List<ControlCenterUser> users) {
        for (ControlCenterUser controlCenterUser : users) {
            final String userName = controlCenterUser.getName();
            // Same rule as loadUsers: control center users without a name are skipped.
            if (userName == null) {
                continue;
            }

            final ImmutableList.Builder<ControlCenterPermission> builder = ImmutableList.builder();

            builder.addAll(controlCenterUser.getPermissions().stream()
                    .map(perm -> new ControlCenterPermission(perm, userName))
                    .collect(Collectors.toList()));

            this.userControlCenterPermissions.put(userName, builder.build());

        }
    }

    /**
     * Expands the enum values into independent booleans. For example, Qos.ZERO_TWO sets qosZero
     * and qosTwo true and qosOne false, and MqttActivity.ALL sets both publish and subscribe.
     */
    private @NotNull MqttClientPermission toTopicPermission(final PermissionConfig permission, final @NotNull String name) {
        final String topic = permission.getTopic();

        final MqttActivity activity = permission.getActivity();
        final boolean publish = activity == MqttActivity.PUBLISH || activity == MqttActivity.ALL;
        final boolean subscribe = activity == MqttActivity.SUBSCRIBE || activity == MqttActivity.ALL;

        final Qos qos = permission.getQos();
        final boolean qosZero = qos == Qos.ZERO || qos == Qos.ZERO_ONE || qos == Qos.ZERO_TWO || qos == Qos.ALL;
        final boolean qosOne = qos == Qos.ONE || qos == Qos.ZERO_ONE || qos == Qos.ONE_TWO || qos == Qos.ALL;
        final boolean qosTwo = qos == Qos.TWO || qos == Qos.ZERO_TWO || qos == Qos.ONE_TWO || qos == Qos.ALL;

        final Retain retain = permission.getRetain();
        // Only ALL and RETAINED allow retained messages; any other value, including null, gives
        // false.
        final boolean sendRetainedMessages = retain == Retain.ALL || retain == Retain.RETAINED;
        final SharedSubscription sharedSubscription = permission.getSharedSubscription();
        // SHARED and ALL allow shared subscriptions; the group name is passed through unchanged
        // even when empty.
        final boolean sharedSubscriptionAllowed = sharedSubscription == SharedSubscription.SHARED
                || sharedSubscription == SharedSubscription.ALL;
        final String sharedGroupName = permission.getSharedGroup();


        // The last constructor argument records the role ID or user name each permission was built
        // from.
        return new MqttClientPermission(
                topic,
                publish,
                subscribe,
                qosZero,
                qosOne,
                qosTwo,
                sendRetainedMessages,
                sharedSubscriptionAllowed,
                sharedGroupName,
                name);
    }

    /**
     * Clears before loading so that names dropped from the new config disappear. The write lock
     * waits for running lookups and blocks new ones until all four maps are refilled. An exception
     * from the config getters leaves the maps partly filled, but the finally block still releases
     * the lock.
     */
    public void reload(final @NotNull FileRealmConfig config) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            userPermissions.clear();
            rolePermissions.clear();
            userControlCenterPermissions.clear();
            roleControlCenterPermissions.clear();

            loadRoles(config.getMqtt().getRoles());
            loadUsers(config.getMqtt().getUsers());

            loadControlCenterRoles(config.getControlCenter().getRoles());
            loadControlCenterUsers(config.getControlCenter().getUsers());
        } finally {
            writeLock.unlock();
        }

    }

}
