package lifecycle;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;

/**
 * The version of the broker that started the extension, for the features that depend on it.
 */
public class HiveMqVersionFeatures {

    private final @NotNull String version;

    private HiveMqVersionFeatures(final @NotNull String version) {
        this.version = version;
    }

    public static @NotNull HiveMqVersionFeatures of(final @NotNull ExtensionStartInput input) {
        return new HiveMqVersionFeatures(input.getServerInformation().getVersion());
    }

    public @NotNull String getVersion() {
        return version;
    }
}
