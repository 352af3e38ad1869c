/*
 * Watches the auth file's parent directory for modify events on a dedicated single thread. It
 * calls the change listener with the watched path whenever an event resolves to the same file.
 * start submits the run loop and returns a future that completes once the watch service is
 * registered, or completes exceptionally if setup fails. stop closes the watch service, which
 * unblocks the waiting take, and shuts the executor down, so a stopped watcher accepts no new
 * start.
 */
package filerealm;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFileWatcher implements Runnable {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AuthFileWatcher.class);

    private final @NotNull Path file;
    private final @NotNull ExecutorService executor;
    private final @NotNull Consumer<Path> onChange;
    /**
     * The loop checks this before each wait and stop clears it, but a thread blocked in take only
     * leaves when the closed service throws.
     */
    private final @NotNull AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Shared between start and run: completed normally after registration, or exceptionally on
     * failure. An exceptional completion after success has no effect.
     */
    private final @NotNull CompletableFuture<Void> future;

    private @Nullable WatchService watchService;

    /**
     * @param file     the auth file that should be watched
     * @param onChange a listener that will be called when the auth file changed
     */
    public AuthFileWatcher(final @NotNull Path file, final @NotNull Consumer<Path> onChange) {
        this.file = file;
        this.onChange = onChange;
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("file-realm-auth-file-watcher-%d")
                .setUncaughtExceptionHandler((t, e) -> LOG.error("Uncaught exception in thread '{}'.", t.getName(), e))
                .build());
        future = new CompletableFuture<>();
    }

    public @NotNull CompletableFuture<Void> start() {
        running.set(true);
        executor.execute(this);
        return future;
    }

    public void stop() {
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                LOG.debug("A FileRealm was not able to close its file watching service for file {}.", file);
            }
        }
        running.set(false);
        executor.shutdown();
    }

    @Override
    public void run() {
        try {
            final Path watchedFolder = file.getParent();
            watchService = watchedFolder.getFileSystem().newWatchService();
            // Directories, not files, can be registered with a WatchService, so the whole folder
            // is watched and events are filtered against the file below.
            watchedFolder.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            future.complete(null);

            while (running.get() && watchService != null) {
                final WatchKey watchKey = watchService.take();
                if (watchKey == null) {
                    continue;
                }
                final List<WatchEvent<?>> watchEvents = watchKey.pollEvents();
                for (final WatchEvent<?> event : watchEvents) {
                    final Path eventFile = watchedFolder.resolve((Path) event.context());
                    // A file that no longer exists is skipped, so isSameFile, which can throw
                    // IOException for missing files, is only asked about existing ones. Such an
                    // exception would end the loop through the catch below.
                    final boolean exists = Files.exists(eventFile);
                    final boolean isMatch = exists && Files.isSameFile(eventFile, file);
                    if (isMatch) {
                        try {
                            // Listener exceptions are logged, so one failed reload does not end
                            // the watch loop.
                            onChange.accept(file);
                        } catch (Exception e) {
                            LOG.warn("The change listener failed for the FileRealm auth file {}", file, e);
                        }
                    }
                }
                // reset must run after each batch or the key receives no further events; a false
                // result is only logged.
                if (!watchKey.reset()) {
                    //folder is not valid anymore
                    LOG.debug("The watch key has been unregistered for the FileRealm auth file watching service for file {}", file);
                }
            }
        } catch (final ClosedWatchServiceException e) {
            // Reached when stop closes the service while take waits; if registration already
            // succeeded, the future ignores this completion.
            future.completeExceptionally(e);
            // ignore
        } catch (final IOException | InterruptedException e) {
            future.completeExceptionally(e);
            LOG.debug("The FileRealm auth file watching service for file {} encountered a problem and has stopped {}", file, e);
        } finally {
            try {
                if (watchService != null) {
                    watchService.close();
                }
            } catch (final IOException e) {
                LOG.debug("Unable to close the FileRealm auth file watching service for file {}", file);
            }
        }
    }


}
