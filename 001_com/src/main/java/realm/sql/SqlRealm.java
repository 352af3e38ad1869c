package realm.sql;

import app.sqlrealm.SqlRealmClassLoader;
import realm.Realm;
import repository.UserRepository;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SQL realm: users, roles and permissions in a PostgreSQL or MySQL/MariaDB database (schemas in
 * /sql/ on the classpath), reached through a connection pool whose JDBC driver is loaded from
 * the extension's drivers/jdbc folder.
 */
public class SqlRealm implements Realm {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(SqlRealm.class);

    private final @NotNull SqlRealmEntity entity;
    private final @NotNull ExecutorService executor;
    private final @NotNull SqlRealmClassLoader classLoader;
    private final @NotNull AtomicBoolean started = new AtomicBoolean(false);
    private @Nullable HikariDataSource dataSource;
    private @Nullable UserRepository userRepository;
    private @Nullable SqlPermissionRepository permissionRepository;

    /**
     * The metric registry and runtime settings reach the pool through the class loader.
     */
    public SqlRealm(
            final @NotNull SqlRealmEntity entity,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ExecutorService executor,
            final @NotNull SqlRealmClassLoader classLoader,
            final @NotNull RuntimeEntity runtimeEntity) {
        this.entity = entity;
        this.executor = executor;
        this.classLoader = classLoader;
    }

    @Override
    public @NotNull String getName() {
        return entity.getName();
    }

    /**
     * A disabled realm or a pool that cannot be built (the class loader logs why) leaves the realm
     * not started; the future still completes normally.
     */
    @Override
    public @NotNull CompletableFuture<Void> start() {
        return CompletableFuture.runAsync(() -> {
            if (!entity.isEnabled()) {
                LOG.warn("Realm {} is disabled and will not be started.", getName());
                return;
            }
            final HikariDataSource source = classLoader.createDataSource(entity);
            if (source == null) {
                LOG.warn("SQL realm {} could not connect to its database.", getName());
                return;
            }
            dataSource = source;
            userRepository = new UserRepository(source, executor);
            permissionRepository = new SqlPermissionRepository(source, executor);
            started.set(true);
        }, executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> stop() {
        return CompletableFuture.runAsync(() -> {
            started.set(false);
            if (dataSource != null) {
                dataSource.close();
            }
        }, executor);
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    public @NotNull UserRepository getUserRepository() {
        // Throws NullPointerException before a successful start.
        Preconditions.checkNotNull(userRepository, "Realm %s must be started before the UserRepository is accessed.", getName());
        return userRepository;
    }

    public @NotNull SqlPermissionRepository getPermissionRepository() {
        Preconditions.checkNotNull(permissionRepository, "Realm %s must be started before the PermissionRepository is accessed.", getName());
        return permissionRepository;
    }
}
