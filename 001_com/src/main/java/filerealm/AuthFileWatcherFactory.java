/*
 * Creates an unstarted AuthFileWatcher for the path and callback; the caller must call start, and
 * later stop, on it.
 */
package filerealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.file.Path;
import java.util.function.Consumer;

public class AuthFileWatcherFactory {

    public @NotNull AuthFileWatcher create(final @NotNull Path path, final @NotNull Consumer<Path> callback) {
        return new AuthFileWatcher(path, callback);
    }

}
