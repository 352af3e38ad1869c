/*
 * Turns truststore and keystore settings into JSSE manager factories by reading JKS files from
 * disk. Each loader returns null for a null entity, and callers pass that null on to
 * SSLContext.init. Otherwise the loader normalises the path, turns optional passwords into char
 * arrays, loads the store and initialises a factory of the platform's default algorithm. Failures
 * are rethrown as TlsConfigurationException with the store path in the message.
 */
package com.hivemq.extensions.security.realm.jdbc.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.tls.KeystoreEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TruststoreEntity;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class TlsStoreLoader {
    public static @Nullable TrustManagerFactory loadTrustManagerFactory(final @Nullable TruststoreEntity truststoreEntity)
            throws NoSuchAlgorithmException {
        if (truststoreEntity == null) {
            return null;
        }

        // A null password still loads a JKS store; only the store's integrity check is skipped.
        final char[] truststorePassword;
        if (truststoreEntity.getPassword() != null) {
            truststorePassword = truststoreEntity.getPassword()
                    .toCharArray();
        } else {
            truststorePassword = null;
        }

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null path throws NullPointerException here, outside the try block, so it is not turned
        // into a TlsConfigurationException.
        final String truststorePath = normalizePath(Objects.requireNonNull(truststoreEntity.getPath()));

        // try-with-resources closes the file whether loading succeeds or fails.
        try (final FileInputStream fileInputStream = new FileInputStream(truststorePath)) {
            final KeyStore ts = KeyStore.getInstance("JKS");
            ts.load(fileInputStream, truststorePassword);

            trustManagerFactory.init(ts);
        } catch (final IOException | KeyStoreException e) {
            // A wrong store password makes KeyStore.load throw IOException, which lands here along
            // with a missing or unreadable file.
            throw new TlsConfigurationException(
                    "Not able to find or open truststore '" + truststorePath + "'. Please check the truststore password.");
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            throw new TlsConfigurationException("Not able to read certificate from truststore '" +
                    truststorePath +
                    "'",
                    e);
        }

        return trustManagerFactory;
    }

    public static @Nullable KeyManagerFactory loadKeyManagerFactory(@Nullable final KeystoreEntity keystoreEntity) {
        if (keystoreEntity == null) {
            return null;
        }

        // Resolved before the try block so that every error message below can name the path.
        final String keystorePath = normalizePath(Objects.requireNonNull(keystoreEntity.getPath()));
        final char[] keystorePassword;
        if (keystoreEntity.getPassword() != null) {
            keystorePassword = keystoreEntity.getPassword()
                    .toCharArray();
        } else {
            keystorePassword = null;
        }

        // Kept separate from the store password because it unlocks the private key entries inside
        // the store.
        final char[] keyPassword;
        if (keystoreEntity.getPrivateKeyPassword() != null) {
            keyPassword = keystoreEntity.getPrivateKeyPassword()
                    .toCharArray();
        } else {
            keyPassword = null;
        }

        try (final FileInputStream fileInputStream = new FileInputStream(keystorePath)) {
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(fileInputStream, keystorePassword);
            // A key password that cannot unlock a key raises UnrecoverableKeyException, which is
            // handled in its own catch below.
            keyManagerFactory.init(keyStore, keyPassword);

            return keyManagerFactory;
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            throw new TlsConfigurationException("Not able to read certificate from keystore '" + keystorePath + "'.",
                    e);
        } catch (final UnrecoverableKeyException e) {
            throw new TlsConfigurationException("Not able to recover key from keystore '" +
                    keystorePath +
                    "'. Please check the private-key-password.",
                    e);
        } catch (final IOException | KeyStoreException e) {
            throw new TlsConfigurationException("Not able to find or open keystore '" + keystorePath + "'. Please " +
                    "check the keystore password.");
        }
    }

    /**
     * Trims surrounding whitespace and drops every newline, including inner ones. For example, "
     * /etc/tls/ts.jks\n" becomes "/etc/tls/ts.jks".
     */
    private static @NotNull String normalizePath(final @NotNull String path) {
        return path.trim()
                .replaceAll("\\n", "");
    }
}
