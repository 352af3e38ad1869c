/*
 * Owns a class loader that picks up JDBC driver jars from the extension's drivers/jdbc directory
 * and builds Hikari connection pools for SQL realms with those drivers. Each pool request first
 * rescans the directory so jars added later become loadable. It then installs this loader as the
 * thread's context loader while the pool is configured and created. TLS store paths are resolved
 * against the extension home before a database-specific configurer adds driver TLS properties.
 * Failures are logged and reported as a null result.
 */
package app.sqlrealm;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.sql.DbConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SqlRealmClassLoader extends URLClassLoader {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(SqlRealmClassLoader.class);
    private final @NotNull File extensionHome;
    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull RuntimeEntity runtimeEntity;
    /**
     * Absolute paths of jars already added, checked so each rescan adds only new jars.
     */
    private final @NotNull Set<String> loadedDriverJars = Sets.newConcurrentHashSet();

    @Inject
    public SqlRealmClassLoader(@Named("isolated-extension-classloader") final @NotNull ClassLoader parent,
                               @Named("extension-home") final @NotNull File extensionHome,
                               final @NotNull MetricRegistry metricRegistry,
                               final @NotNull RuntimeEntity runtimeEntity) {

        // Starts with no URLs; driver jars are added later by loadDriverJars.
        super(new URL[0], parent);
        this.extensionHome = extensionHome;
        this.metricRegistry = metricRegistry;
        this.runtimeEntity = runtimeEntity;

    }

    /**
     * Synchronized so concurrent createDataSource calls cannot scan and add the same new jar at
     * once.
     */
    public synchronized void loadDriverJars(){

        // The leading slash does not make this absolute: the File(parent, child) constructor
        // resolves it under extensionHome.
        final File driverDirectory = new File(extensionHome, "/drivers/jdbc");

        final File[] files = driverDirectory.listFiles((dir, name) -> name.endsWith(".jar"));

        //listFiles may return null, then we cannot find driver jars and perform an early return.
        if (files == null) {
            logger.error("Could not access Jdbc Driver Directory at {}. ESE will not be able to connect to SQL Realms.", driverDirectory.getAbsolutePath());
            return;
        }

        for (final File jar : files) {
            final String jarPath = jar.getAbsolutePath();
            if(loadedDriverJars.contains(jarPath)){
                continue;
            }
            try {
                addURL(jar.toURI().toURL());
                logger.debug("Loaded driver jar in {}", jarPath);
                // Recorded only after addURL succeeds, so a jar whose URL failed is tried again on
                // the next scan.
                loadedDriverJars.add(jarPath);
            } catch (final MalformedURLException e) {
                logger.error("Could not load add {} to classloader, realms needing the contained Jdbc driver will not be accessible.", jarPath, e);
            }
        }
    }

    public @Nullable HikariDataSource createDataSource(final @NotNull SqlRealmEntity sqlEntity) {
        // this also loads drivers if new ones have been added since the extension started
        this.loadDriverJars();
        // The previous context loader is saved and restored in finally, so the caller's thread is
        // left unchanged whether pool creation succeeds or fails.
        final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {

            // Hikari resolves the driver class name through the thread context loader, so this
            // makes the jars added above visible to it.
            Thread.currentThread().setContextClassLoader(this);

            final DbConfigurationEntity dbConfig = sqlEntity.getConfiguration();
            final HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setMetricRegistry(metricRegistry);
            hikariConfig.setJdbcUrl(DbConnectionStrings.buildJdbcUrl(dbConfig));
            hikariConfig.setPassword(dbConfig.getDbPassword());
            hikariConfig.setUsername(dbConfig.getDbUsername());
            hikariConfig.setMaximumPoolSize(runtimeEntity.getSqlThreadPoolSize());
            // The pool name is a fixed prefix, the lowercased database type and the realm name,
            // e.g. type MYSQL and realm auth end in ".mysql.auth".
            hikariConfig.setPoolName("com.hivemq.extensions.ese." + dbConfig.getDbType().name().toLowerCase() + "." + sqlEntity.getName());
            hikariConfig.setDriverClassName(DbConnectionStrings.driverClassName(dbConfig));

            final TlsEntity tlsEntity = dbConfig.getTlsEntity();
            if (tlsEntity != null && tlsEntity.isEnabled()) {

                // Paths are rewritten in place on the realm's own TLS entity, so later readers see
                // the resolved path; resolving again leaves an already absolute path unchanged.
                if(tlsEntity.getKeyStore() != null) {
                    final String origKeysStorePathStr = tlsEntity.getKeyStore().getPath();
                    tlsEntity.getKeyStore().setPath(PathResolver.resolvePath(origKeysStorePathStr, extensionHome.toPath()));
                }

                if(tlsEntity.getTrustStore() != null) {
                    final String origTrustStorePathStr = tlsEntity.getTrustStore().getPath();
                    tlsEntity.getTrustStore().setPath(PathResolver.resolvePath(origTrustStorePathStr, extensionHome.toPath()));
                }

                // Other database types get no TLS properties even when TLS is enabled.
                switch (sqlEntity.getConfiguration().getDbType()) {
                    case POSTGRES:
                    case AURORA_POSTGRES:
                        PostgresTlsConfigurer.applyPostgresTls(dbConfig, hikariConfig, runtimeEntity);
                        break;
                    case MYSQL:
                    case AURORA_MYSQL:
                        MysqlTlsConfigurer.applyMysqlTls(tlsEntity, hikariConfig, runtimeEntity);
                        break;
                    case MSSQL:
                    case AZURE_SQL:
                        SqlServerTlsConfigurer.applySqlServerTls(tlsEntity, hikariConfig, runtimeEntity);
                        break;
                    default:
                        break;
                }
            }

            // The pool is built inside the try, so any failure, including one thrown by the TLS
            // configurers, ends in the null return below.
            return new HikariDataSource(hikariConfig);

        } catch (final Exception e) {
            logger.error("Could not instantiate hikari connection for realm {}.", sqlEntity.getName(), e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }

        return null;
    }
}
