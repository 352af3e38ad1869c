package realm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * Interface to be implemented by all realms.
 */
public interface Realm {

    /**
     * @return The name of this realm instance.
     */
    @NotNull String getName();

    /**
     * Starts this realm instance.
     *
     * @return A CompletableFuture that can be used to block until the startup of this realm has been completed.
     */
    @NotNull CompletableFuture<Void> start();

    /**
     * Stops this realm instance.
     *
     * @return A CompletableFuture that can be used to block until the shutdown of this realm has been completed.
     */
    @NotNull CompletableFuture<Void> stop();

    /**
     * @return true if the realm is started, false otherwise.
     */
    boolean isStarted();
}
