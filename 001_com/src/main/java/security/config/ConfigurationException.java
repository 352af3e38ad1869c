/*
 * Unchecked exception for configuration failures that keeps a readable reason in its own field,
 * read through getReason.
 */
package security.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ConfigurationException extends RuntimeException {

    private final @NotNull String reason;

    public ConfigurationException(final @NotNull String reason) {
        this.reason = reason;
    }

    public @NotNull String getReason() {
        return reason;
    }
}
