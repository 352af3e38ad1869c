/*
 * Sets SQL Server driver properties for an encrypted connection, where the global trust-all flag
 * directly decides whether the server certificate is trusted without validation.
 */
package app.sqlrealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TruststoreEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariConfig;

public class SqlServerTlsConfigurer {

    static void applySqlServerTls(final @NotNull TlsEntity tls, final @NotNull HikariConfig hikariConfig, final @NotNull RuntimeEntity runtimeEntity) {

        hikariConfig.addDataSourceProperty("encrypt", true);
        hikariConfig.addDataSourceProperty("trustServerCertificate", runtimeEntity.trustAllTlsSqlRealms());
        if (!tls.getProtocols().isEmpty()) {
            // Only the first configured protocol is used, e.g. TLSv1.2 and TLSv1.3 yield TLSv1.2;
            // an empty list leaves the driver default.
            hikariConfig.addDataSourceProperty("sslProtocol", tls.getProtocols().get(0));
        }
        final TruststoreEntity truststoreEntity = tls.getTrustStore();
        if(truststoreEntity != null){
            // The path is passed as a plain path rather than a URL, unlike the MySQL store
            // settings.
            hikariConfig.addDataSourceProperty("trustStore", truststoreEntity.getPath());
            hikariConfig.addDataSourceProperty("trustStorePassword", truststoreEntity.getPassword());
        }
    }
}
