package com.hivemq.extensions.security.crypto;

/**
 * The algorithms a stored password can be hashed with. The SQL realm stores the constant's name.
 */
public enum HashFunction {

    /**
     * The stored password is the secret itself; salt and iterations are ignored.
     */
    PLAIN,

    /**
     * PBKDF2 with HMAC-SHA512 over the secret, with the stored salt and iteration count, giving 64
     * bytes.
     */
    PBKDF2_SHA512
}
