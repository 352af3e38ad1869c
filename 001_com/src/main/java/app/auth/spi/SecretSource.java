package app.auth.spi;

import auth.BasicAuthVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Interface for {@link auth.AbstractAuthContext}s, that can retrieve a secret from
 * passed variables. This is used by the authentication managers
 *
 */
public interface SecretSource {

    /**
     * Supplies the variables that hold the secret an authentication manager checks.
     */
    @NotNull
    BasicAuthVariables getSecretSource();
}
