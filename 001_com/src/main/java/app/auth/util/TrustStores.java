package app.auth.util;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import app.auth.error.TrustStoreException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility methods for keystores.
 * <p>
 * This class provides methods to convert a keystore file to a set of certificates or a socket factory.
 */
public class TrustStores {

    /**
     * Load a set of certificates from a keystore file.
     * <p>
     * In case the store is not configured from a file path, this method will return an empty set of certificates.
     *
     * @param trustStoreEntity Trust store entity containing path information.
     * @return An immutable set of certificates or an empty set.
     * @throws TrustStoreException In case the keystore cannot be or be properly parsed from the file.
     */
    @NotNull
    public static ImmutableSet<X509Certificate> loadTrustedCertificates(@Nullable final TrustStoreEntity trustStoreEntity)
            throws TrustStoreException {
        // A missing entity means no trust store is configured. This is not an error.
        if (trustStoreEntity == null) {
            return ImmutableSet.of();
        }

        // Try-with-resources closes the stream whether loading succeeds or throws.
        try (final var is = new FileInputStream(trustStoreEntity.getValue().toFile())) {
            final var keyStore = KeyStore.getInstance(trustStoreEntity.getType());

            // An unset password is passed to load as an empty array, never as null.
            final var password = trustStoreEntity.getPassword() != null ? trustStoreEntity.getPassword().toCharArray() : new char[]{};
            keyStore.load(is, password);

            final var aliases = keyStore.aliases();
            final var builder = ImmutableSet.<X509Certificate>builder();
            while (aliases.hasMoreElements()) {
                final var alias = aliases.nextElement();
                final var cert = keyStore.getCertificate(alias);

                // Entries that are not X.509 certificates are skipped without notice.
                if (cert instanceof X509Certificate) {
                    builder.add((X509Certificate) cert);
                }

                // Certificates from key entry chains are added as well. The set drops duplicates,
                // so a certificate stored alone and inside a chain appears once.
                final var chain = keyStore.getCertificateChain(alias);
                if (chain != null) {
                    for (final var chainCert : chain) {
                        if (chainCert instanceof X509Certificate) {
                            builder.add((X509Certificate) chainCert);
                        }
                    }
                }
            }

            return builder.build();

        } catch (final FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the
            // IOException one to keep the path-specific message.
            throw new TrustStoreException("Cannot find TrustStore at path " + trustStoreEntity.getValue(), e);
        } catch (final KeyStoreException | IOException e) {
            throw new TrustStoreException(
                    "Not able to open or read TrustStore '" + trustStoreEntity.getValue() +
                            "' with type '" + trustStoreEntity.getType() + "'",
                    e);
        } catch (final NoSuchAlgorithmException | CertificateException e) {
            throw new TrustStoreException("Not able to read certificate from TrustStore '" + trustStoreEntity.getValue(), e);
        }
    }

    @NotNull
    public static SSLContext createSslContext(@Nullable final TrustStoreEntity trustStoreEntity) throws TrustStoreException {
        // Without a trust store, the JVM default context is returned with its default trust
        // settings.
        if (trustStoreEntity == null) {
            try {
                return SSLContext.getDefault();
            } catch (final NoSuchAlgorithmException e) {
                throw new TrustStoreException("Not able to initialize default ssl context.", e);
            }
        }

        try (final var is = new FileInputStream(trustStoreEntity.getValue().toFile())) {
            // PKIX trust managers validate peer certificate chains against the loaded store.
            final var tmf = TrustManagerFactory.getInstance("PKIX");

            final var keyStore = KeyStore.getInstance(trustStoreEntity.getType());
            final var password = trustStoreEntity.getPassword() != null ? trustStoreEntity.getPassword().toCharArray() : new char[]{};
            keyStore.load(is, password);
            // Only the certificates in this store are trusted. The JVM default trust store is not
            // merged in.
            tmf.init(keyStore);

            final var trustManagers = tmf.getTrustManagers();
            final var sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source fall back to provider defaults; only the
            // trust managers come from the store.
            sslContext.init(null, trustManagers, null);

            return sslContext;

        } catch (final FileNotFoundException e) {
            throw new TrustStoreException("Cannot find TrustStore at path " + trustStoreEntity.getValue(), e);
        } catch (final KeyStoreException | IOException e) {
            throw new TrustStoreException(
                    "Not able to open or read TrustStore '" + trustStoreEntity.getValue() +
                            "' with type '" + trustStoreEntity.getType() + "'",
                    e);
        } catch (final NoSuchAlgorithmException | CertificateException e) {
            throw new TrustStoreException("Not able to read certificate from TrustStore '" + trustStoreEntity.getValue() + "'", e);
        } catch (final KeyManagementException e) {
            throw new TrustStoreException("Not able to initialize KeyManagement from TrustStore '" + trustStoreEntity.getValue() + "'", e);
        }
    }

    /**
     * Load a socket factory from a keystore file.
     * <p>
     * In case the store is not configured from a file path, this method will return the socket factory of the
     * default ssl context.
     * <p>
     * If the TrustStore is not existing, an @{@link TrustStoreException} is thrown.
     *
     * @param trustStoreEntity The trust store information
     * @return An SSLSocketFactory built from the keystore.
     * @throws TrustStoreException If the keystore cannot be loaded from the filesystem.
     */
    @NotNull
    public static SSLSocketFactory createSocketFactory(@Nullable final TrustStoreEntity trustStoreEntity) throws TrustStoreException {
        // Every call builds a new context and reads the file again, except in the null case, which
        // returns the default context.
        return createSslContext(trustStoreEntity).getSocketFactory();
    }
}
