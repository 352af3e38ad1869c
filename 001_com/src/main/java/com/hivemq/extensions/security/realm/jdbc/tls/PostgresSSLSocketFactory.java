/*
 * Builds TLS sockets for Postgres connections from a per-database TLS configuration kept in a
 * shared static map. The constructor forms a lookup key from the connection properties, loads
 * trust and key managers through TlsStoreLoader, and initialises a TLS SSLContext. Every
 * createSocket overload delegates to that context's socket factory. Each created socket then gets
 * the configured protocols and cipher suites, if any. Both static fields must be filled before
 * construction, and any failure in the constructor surfaces as TlsConfigurationException.
 */
package com.hivemq.extensions.security.realm.jdbc.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link SSLSocketFactory} for Postgres that can use the truststore of the configured {@link TlsEntity}.
 * The {@link TlsEntity} is looked up by the concatenation of host, port and database name from the properties.
 */
public class PostgresSSLSocketFactory extends SSLSocketFactory {
    /**
     * Keyed by host, port and database name joined with no separator. The entry for a connection
     * must exist before a factory is built for it.
     */
    public static final @NotNull HashMap<String, TlsEntity> TLS_ENTITY_HASH_MAP = new HashMap<>();
    /**
     * Single slot holding the runtime settings read in getTrustManagers. Slot 0 must be set before
     * construction, or the constructor fails.
     */
    public static final RuntimeEntity @NotNull [] RUNTIME_ENTITY = new RuntimeEntity[1];
    public static final @NotNull String POSTGRES_HOST_KEY = "PGHOST";
    public static final @NotNull String POSTGRES_PORT_KEY = "PGPORT";
    public static final @NotNull String POSTGRES_DB_NAME_KEY = "PGDBNAME";

    private final @NotNull SSLSocketFactory socketFactory;
    private final @NotNull TlsEntity tlsEntity;

    public PostgresSSLSocketFactory(final @NotNull Properties properties) {
        try {

            // getProperty gives null for a missing key, which concatenates as the text "null". For
            // example, PGHOST "db", PGPORT "5432" and PGDBNAME "auth" give "db5432auth".
            final String key = properties.getProperty(POSTGRES_HOST_KEY) +
                    properties.getProperty(POSTGRES_PORT_KEY) +
                    properties.getProperty(POSTGRES_DB_NAME_KEY);
            // A missing entry leaves tlsEntity null, so the next line throws and the catch below
            // wraps the exception.
            tlsEntity = TLS_ENTITY_HASH_MAP.get(key);

            final TrustManagerFactory trustManagerFactory = TlsStoreLoader.loadTrustManagerFactory(tlsEntity.getTrustStore());
            final KeyManagerFactory keyManagerFactory = TlsStoreLoader.loadKeyManagerFactory(tlsEntity.getKeyStore());

            final SSLContext context = SSLContext.getInstance("TLS");
            // Null managers from the two helpers make SSLContext fall back to the installed
            // providers' defaults. The null third argument selects the default SecureRandom.
            context.init(getKeyManagers(keyManagerFactory), getTrustManagers(trustManagerFactory), null);

            socketFactory = context.getSocketFactory();

        } catch (final Exception e) {
            // Catching Exception also wraps a NullPointerException from a missing map entry or an
            // unset runtime slot, so callers see only one exception type.
            throw new TlsConfigurationException(e);
        }
    }

    @Override
    public String @NotNull [] getDefaultCipherSuites() {
        // Reports the delegate's suites, not the restricted list from the TLS entity.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String @NotNull [] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final @NotNull Socket socket, final @NotNull String host, final int port, final boolean autoClose) throws IOException {
        // The delegate comes from an SSLContext, so the cast holds. Every overload follows the
        // same pattern: delegate first, then restrict.
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
        addProtocolsAndCipherSuites(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(final @NotNull String host, final int port) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host, port);
        addProtocolsAndCipherSuites(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(
            final @NotNull String host,
            final int port,
            final @NotNull InetAddress localHost,
            final int localPort) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host, port, localHost, localPort);
        addProtocolsAndCipherSuites(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(
            final @NotNull InetAddress host,
            final int port) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host, port);
        addProtocolsAndCipherSuites(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(
            final @NotNull InetAddress address,
            final int port,
            final @NotNull InetAddress localAddress,
            final int localPort) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(address, port, localAddress, localPort);
        addProtocolsAndCipherSuites(sslSocket);
        return sslSocket;
    }

    /**
     * An empty list leaves the socket's defaults in place. A non-empty list replaces them
     * entirely, so only the listed protocols or suites are enabled.
     */
    private void addProtocolsAndCipherSuites(final @NotNull SSLSocket socket) {
        if (!tlsEntity.getProtocols().isEmpty()) {
            socket.setEnabledProtocols(tlsEntity.getProtocols().toArray(new String[0]));
        }
        if (!tlsEntity.getCipherSuites().isEmpty()) {
            socket.setEnabledCipherSuites(tlsEntity.getCipherSuites().toArray(new String[0]));
        }
    }

    /**
     * Order of precedence: the runtime flag first, then the truststore's factory, then null, which
     * SSLContext.init resolves to the default trust managers.
     */
    private @Nullable TrustManager[] getTrustManagers(final @Nullable TrustManagerFactory trustManagerFactory) {
        if(RUNTIME_ENTITY[0].trustAllTlsSqlRealms()) {
            // configured to trust every server certificate of the SQL realms
            return new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate @NotNull [] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(final X509Certificate @NotNull [] certs, final String authType) {}
                public void checkServerTrusted(final X509Certificate @NotNull [] certs, final String authType) {}
            }};
        }
        else if (trustManagerFactory != null) {
            return trustManagerFactory.getTrustManagers();
        }
        return null;
    }

    /**
     * Null, returned when no keystore is configured, lets SSLContext.init use the default key
     * managers.
     */
    private @Nullable KeyManager[] getKeyManagers(final @Nullable KeyManagerFactory keyManagerFactory) {
        if (keyManagerFactory != null) {
            return keyManagerFactory.getKeyManagers();
        }
        return null;
    }
}
