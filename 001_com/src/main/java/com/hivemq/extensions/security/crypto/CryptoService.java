package com.hivemq.extensions.security.crypto;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes secrets the way stored passwords were hashed, so the two can be compared.
 */
public class CryptoService {

    /**
     * The secret is read as UTF-8. A failure, for example an empty salt or no iterations for
     * PBKDF2_SHA512, completes the future exceptionally.
     */
    public @NotNull CompletableFuture<byte[]> hash(
            final byte @NotNull [] secret,
            final byte @NotNull [] salt,
            final @NotNull HashFunction hashFunction,
            final int iterations) {
        if (hashFunction == HashFunction.PLAIN) {
            return CompletableFuture.completedFuture(secret);
        }
        try {
            final PBEKeySpec spec = new PBEKeySpec(new String(secret, StandardCharsets.UTF_8).toCharArray(), salt, iterations, 512);
            return CompletableFuture.completedFuture(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded());
        } catch (final Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
