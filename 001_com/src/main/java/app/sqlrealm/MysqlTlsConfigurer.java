/*
 * Translates a realm's TLS settings into MySQL driver data source properties on a Hikari config.
 * TLS is always switched on, and the verification mode is chosen from the global trust-all flag
 * and the hostname setting. Cipher suites, protocols and optional trust and key stores are added
 * only when configured. Store paths are turned into file URLs, so a malformed path throws to the
 * caller instead of being skipped.
 */
package app.sqlrealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.tls.KeystoreEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TruststoreEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.zaxxer.hikari.HikariConfig;

import java.io.File;
import java.net.MalformedURLException;

public class MysqlTlsConfigurer {

    static void applyMysqlTls(final @NotNull TlsEntity tls, final @NotNull HikariConfig hikariConfig, final @NotNull RuntimeEntity runtimeEntity) throws MalformedURLException {

        hikariConfig.addDataSourceProperty("useSSL", true);

        // Trust-all overrides hostname verification: with it set, REQUIRED encrypts without
        // checking the server certificate; otherwise VERIFY_CA checks the chain and
        // VERIFY_IDENTITY also checks the host name.
        if (!runtimeEntity.trustAllTlsSqlRealms()) {
            if (tls.verifyHostname()) {
                hikariConfig.addDataSourceProperty("sslMode", "VERIFY_IDENTITY");
            } else {
                hikariConfig.addDataSourceProperty("sslMode", "VERIFY_CA");
            }
        } else {
            hikariConfig.addDataSourceProperty("sslMode", "REQUIRED");
        }

        if (!tls.getCipherSuites().isEmpty()) {
            // Empty lists are skipped so the driver default stays; entries are joined with spaces,
            // e.g. TLSv1.2 and TLSv1.3 give "TLSv1.2 TLSv1.3".
            hikariConfig.addDataSourceProperty("enabledSSLCipherSuites", String.join(" ", tls.getCipherSuites()));
        }
        if (!tls.getProtocols().isEmpty()) {
            hikariConfig.addDataSourceProperty("enabledTLSProtocols", String.join(" ", tls.getProtocols()));
        }

        final TruststoreEntity truststoreEntity = tls.getTrustStore();
        if(truststoreEntity != null){
            hikariConfig.addDataSourceProperty("trustCertificateKeyStoreUrl", new File(truststoreEntity.getPath()).toURI().toURL());
            hikariConfig.addDataSourceProperty("trustCertificateKeyStorePassword", truststoreEntity.getPassword());
        }

        final KeystoreEntity keyStoreEntity = tls.getKeyStore();
        if(keyStoreEntity != null){
            hikariConfig.addDataSourceProperty("clientCertificateKeyStoreUrl", new File(keyStoreEntity.getPath()).toURI().toURL());
            hikariConfig.addDataSourceProperty("clientCertificateKeyStorePassword", keyStoreEntity.getPassword());
        }
    }
}
