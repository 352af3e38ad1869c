package repository;

import auth.model.UserInformation;
import placeholder.ClaimConverter;
import variables.StringVariable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;

/**
 * Looks up the stored credentials of MQTT users (table users) and control center users (table
 * cc_users) of a SQL realm by their name. The mapping key of a user holds the names of its roles
 * (user_roles, cc_user_roles), each enclosed in "{{" and "}}", ordered by name.
 */
public class UserRepository {

    private static final @NotNull String USER_QUERY = "SELECT u.id, u.username, u.password, u.iterations, u.salt, u.algorithm, r.name AS role" +
            " FROM users u LEFT JOIN user_roles ur ON ur.user_id = u.id LEFT JOIN roles r ON r.id = ur.role_id" +
            " WHERE u.username = ? ORDER BY r.name";
    private static final @NotNull String CONTROL_CENTER_USER_QUERY = "SELECT u.id, u.username, u.password, u.iterations, u.salt, u.algorithm, r.name AS role" +
            " FROM cc_users u LEFT JOIN cc_user_roles ur ON ur.user_id = u.id LEFT JOIN cc_roles r ON r.id = ur.role_id" +
            " WHERE u.username = ? ORDER BY r.name";
    private static final @NotNull ClaimConverter ROLE_CONVERTER = new ClaimConverter("{{", "}}", "sql-user-repository");

    private final @NotNull QueryRunner queryRunner;
    private final @NotNull ExecutorService executor;

    public UserRepository(final @NotNull DataSource dataSource, final @NotNull ExecutorService executor) {
        this.queryRunner = new QueryRunner(dataSource);
        this.executor = executor;
    }

    /**
     * Completes with null for an unknown name, exceptionally when the query fails.
     */
    public @NotNull CompletableFuture<UserInformation> findUser(final @NotNull StringVariable key) {
        return find(USER_QUERY, key);
    }

    public @NotNull CompletableFuture<UserInformation> findControlCenterUser(final @NotNull StringVariable key) {
        return find(CONTROL_CENTER_USER_QUERY, key);
    }

    private @NotNull CompletableFuture<UserInformation> find(final @NotNull String query, final @NotNull StringVariable key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return queryRunner.query(query, UserRepository::toUser, key.getStringValue());
            } catch (final SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * One row per role of the user, or a single row with a null role when it has none.
     */
    private static @Nullable UserInformation toUser(final @NotNull ResultSet rs) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        final int id = rs.getInt("id");
        final String username = rs.getString("username");
        final String password = rs.getString("password");
        final int iterations = rs.getInt("iterations");
        final String salt = rs.getString("salt");
        final String algorithm = rs.getString("algorithm");
        final List<String> roles = new ArrayList<>();
        do {
            if (rs.getString("role") != null) {
                roles.add(rs.getString("role"));
            }
        } while (rs.next());
        return new UserInformation(id, username, password, iterations, salt, algorithm, ROLE_CONVERTER.convert(roles));
    }
}
