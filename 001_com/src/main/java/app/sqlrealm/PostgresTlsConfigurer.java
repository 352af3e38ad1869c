/*
 * Prepares a Postgres data source for TLS. It publishes the realm's TLS settings and the runtime
 * settings in static fields of the custom socket factory, points the driver at that factory, and
 * picks an sslmode from the trust-all flag and the hostname setting.
 */
package app.sqlrealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.sql.DbConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.realm.jdbc.tls.PostgresSSLSocketFactory;
import com.zaxxer.hikari.HikariConfig;

public class PostgresTlsConfigurer {

    static void applyPostgresTls(final @NotNull DbConfigurationEntity config, final @NotNull HikariConfig hikariConfig, final @NotNull RuntimeEntity runtimeEntity) {

        final String dbHost = config.getDbHost();
        final int dbPort = config.getDBPort();
        final String db = config.getDbName();
        // The host, port and name read here are concatenated into the factory map key, e.g. host
        // db, port 5432 and database auth give "db5432auth".
        final TlsEntity tlsEntity = config.getTlsEntity();

        //these statics must be set before creating the connection because the sslSocketFactory gets instantiated by the driver.
        //the keys are necessary in case 2 different SqlRealmEntities point to 2 diff dbs.
        PostgresSSLSocketFactory.TLS_ENTITY_HASH_MAP.put(dbHost + dbPort + db, tlsEntity);
        // Unlike the per-database map, this is one shared slot, so each call replaces the runtime
        // settings seen by every Postgres realm.
        PostgresSSLSocketFactory.RUNTIME_ENTITY[0] = runtimeEntity;

        hikariConfig.addDataSourceProperty("ssl", true);
        hikariConfig.addDataSourceProperty("sslfactory", PostgresSSLSocketFactory.class.getName());
        if (!runtimeEntity.trustAllTlsSqlRealms()) {
            if (tlsEntity.verifyHostname()) {
                hikariConfig.addDataSourceProperty("sslmode", "verify-full");
            } else {
                hikariConfig.addDataSourceProperty("sslmode", "verify-ca");
            }
        } else {
            hikariConfig.addDataSourceProperty("sslmode", "require");
        }
    }
}
