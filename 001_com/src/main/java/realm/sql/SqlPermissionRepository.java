/*
 * Both lookups share one path: lookup runs on the executor, queries the user's rows once, then
 * splits the roles value into names and queries each name in turn, appending all rows to one
 * immutable list. Each result set handler turns rows into MqttClientPermission or
 * ControlCenterPermission and tags each with the user or role name it came from through the source
 * column. The QueryRunner is built on the DataSource, so each query takes its own connection from
 * it.
 */
package realm.sql;

import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;
import placeholder.PlaceholderExpander;
import repository.PermissionRepository;
import variables.StringVariable;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Permissions of a SQL realm: those of the user named by the user value, then those of each role
 * named in the roles value ("{{a}}{{b}}"), in that order. A null or empty value adds nothing, and
 * unknown names add nothing.
 */
public class SqlPermissionRepository implements PermissionRepository {

    /**
     * The handler reads these column names, so renaming one here requires the matching rs.get call
     * to change as well.
     */
    private static final @NotNull String PERMISSION_COLUMNS = "p.topic, p.allow_publish, p.allow_subscribe, p.allow_qos_0, " +
            "p.allow_qos_1, p.allow_qos_2, p.allow_retain, p.allow_shared, p.shared_group";
    /**
     * Aliasing the username to source lets one handler serve both user and role queries; ORDER BY
     * p.id returns each name's permissions in ascending permission id.
     */
    private static final @NotNull String USER_PERMISSIONS = "SELECT u.username AS source, " + PERMISSION_COLUMNS +
            " FROM users u JOIN user_permissions up ON up.user_id = u.id JOIN permissions p ON p.id = up.permission_id" +
            " WHERE u.username = ? ORDER BY p.id";
    private static final @NotNull String ROLE_PERMISSIONS = "SELECT r.name AS source, " + PERMISSION_COLUMNS +
            " FROM roles r JOIN role_permissions rp ON rp.role_id = r.id JOIN permissions p ON p.id = rp.permission_id" +
            " WHERE r.name = ? ORDER BY p.id";
    /**
     * Control center rows are sorted by permission text, not by id.
     */
    private static final @NotNull String CONTROL_CENTER_USER_PERMISSIONS = "SELECT u.username AS source, p.permission" +
            " FROM cc_users u JOIN cc_user_permissions p ON p.user_id = u.id WHERE u.username = ? ORDER BY p.permission";
    private static final @NotNull String CONTROL_CENTER_ROLE_PERMISSIONS = "SELECT r.name AS source, p.permission" +
            " FROM cc_roles r JOIN cc_role_permissions p ON p.role_id = r.id WHERE r.name = ? ORDER BY p.permission";

    /**
     * Builds one MqttClientPermission per row, in result order; getBoolean yields false for a SQL
     * NULL, so a null flag denies.
     */
    private static final @NotNull ResultSetHandler<List<MqttClientPermission>> MQTT_PERMISSIONS = rs -> {
        final ImmutableList.Builder<MqttClientPermission> builder = ImmutableList.builder();
        while (rs.next()) {
            builder.add(new MqttClientPermission(
                    rs.getString("topic"),
                    rs.getBoolean("allow_publish"),
                    rs.getBoolean("allow_subscribe"),
                    rs.getBoolean("allow_qos_0"),
                    rs.getBoolean("allow_qos_1"),
                    rs.getBoolean("allow_qos_2"),
                    rs.getBoolean("allow_retain"),
                    rs.getBoolean("allow_shared"),
                    rs.getString("shared_group"),
                    rs.getString("source")));
        }
        return builder.build();
    };

    /**
     * One ControlCenterPermission per row: the permission text plus the user or role name it came
     * from.
     */
    private static final @NotNull ResultSetHandler<List<ControlCenterPermission>> CONTROL_CENTER_PERMISSIONS = rs -> {
        final ImmutableList.Builder<ControlCenterPermission> builder = ImmutableList.builder();
        while (rs.next()) {
            builder.add(new ControlCenterPermission(rs.getString("permission"), rs.getString("source")));
        }
        return builder.build();
    };

    private final @NotNull QueryRunner queryRunner;
    private final @NotNull ExecutorService executor;
    /**
     * Uses the same "{{" and "}}" as the role converter in UserRepository, so a roles value built
     * there splits back into its names; the third argument appears only in log messages.
     */
    private final @NotNull PlaceholderExpander placeholderExpander = new PlaceholderExpander("{{", "}}", "sql-permission-repository");

    /**
     * Package-private, so only code in realm.sql can build one, as SqlRealm does once its pool
     * exists.
     */
    SqlPermissionRepository(final @NotNull DataSource dataSource, final @NotNull ExecutorService executor) {
        this.queryRunner = new QueryRunner(dataSource);
        this.executor = executor;
    }

    @Override
    public @NotNull CompletableFuture<List<MqttClientPermission>> getTopicPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {
        // User query first, then one role query per name, both mapped by MQTT_PERMISSIONS.
        return lookup(USER_PERMISSIONS, user, ROLE_PERMISSIONS, roles, MQTT_PERMISSIONS);
    }

    @Override
    public @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable roles) {
        // Same flow as the MQTT lookup, against the cc_ tables.
        return lookup(CONTROL_CENTER_USER_PERMISSIONS, user, CONTROL_CENTER_ROLE_PERMISSIONS, roles, CONTROL_CENTER_PERMISSIONS);
    }

    /**
     * A failed query completes the future exceptionally.
     */
    private <T> @NotNull CompletableFuture<List<T>> lookup(
            final @NotNull String userQuery,
            final @NotNull StringVariable user,
            final @NotNull String roleQuery,
            final @NotNull StringVariable roles,
            final @NotNull ResultSetHandler<List<T>> handler) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final ImmutableList.Builder<T> builder = ImmutableList.builder();
                // An absent or empty user name skips the user query instead of matching nothing.
                if (user.getStringValue() != null && !user.getStringValue().isEmpty()) {
                    builder.addAll(queryRunner.query(userQuery, handler, user.getStringValue()));
                }
                if (roles.getStringValue() != null && !roles.getStringValue().isEmpty()) {
                    // For "{{admin}}{{ops}}", admin is queried first and then ops, and their rows
                    // are appended in that order; "{{a}}{{a}}" queries a twice and adds its
                    // permissions twice.
                    for (final String role : placeholderExpander.resolve(roles.getStringValue())) {
                        builder.addAll(queryRunner.query(roleQuery, handler, role));
                    }
                }
                return builder.build();
            } catch (final SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
}
