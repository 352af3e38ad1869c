package filerealm;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import realm.Realm;
import realm.config.FileRealmConfig;

/**
 * A File Realm loads the policies to apply for MQTT topics and Control Center resources from an XML file.
 * <p>
 * The file path is resolved against the base directory of the installation.
 * <p>
 * Changes to the referenced XML file reload the policies. It is not required to change the realm
 * configuration for the changes to the XML file to be picked up.
 *
 * @see FilePermissionRepository
 */
public class FileRealm implements Realm {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(FileRealm.class);

    private final @NotNull FileRealmEntity entity;
    private final @NotNull MetricRegistry metrics;
    private final @NotNull ExecutorService executor;
    private final @NotNull File baseDir;
    private final @NotNull AtomicBoolean started = new AtomicBoolean(false);
    private @Nullable AuthFileParser parser;

    private @Nullable Path authFilePath;
    private final @NotNull AuthFileValidator validator = new AuthFileValidator(this);
    private @Nullable AuthFileWatcher fileWatcher;
    private @Nullable FilePermissionRepository permissionRepository;
    private final @NotNull AuthFileParserFactory parserFactory;
    private final @NotNull AuthFileWatcherFactory watcherFactory;


    /**
     * @param entity         the parsed entity from XML file
     * @param metrics        the metrics registry to create metrics for the parsing of the auth file
     * @param executor       the executor that starts and stops the realm and serves permission lookups
     * @param baseDir        the base directory of the installation
     * @param watcherFactory a factory to create the file watcher
     * @param parserFactory  a factory to create the file parser
     */
    public FileRealm(
            final @NotNull FileRealmEntity entity,
            final @NotNull MetricRegistry metrics,
            final @NotNull ExecutorService executor,
            final @NotNull File baseDir,
            final @NotNull AuthFileWatcherFactory watcherFactory,
            final @NotNull AuthFileParserFactory parserFactory) {
        this.entity = entity;
        this.metrics = metrics;
        this.executor = executor;
        this.baseDir = baseDir;
        this.parserFactory = parserFactory;
        this.watcherFactory = watcherFactory;
    }

    @Override
    public @NotNull String getName() {
        return entity.getName();
    }

    /**
     * Make the realm available for serving authorization results.
     *
     * @return a future that completes once starting the realm and its file watcher has finished.
     */
    @Override
    public @NotNull CompletableFuture<Void> start() {
        // Every start step runs on the executor. A failure is logged, leaves started false, still
        // completes the future normally, and skips the watcher.
        return CompletableFuture.runAsync(() -> {
            //read file with jaxb, validate file with xsd schema

            if (!entity.isEnabled()) {
                LOG.warn("Realm {} is disabled and will not be started.", getName());
                return;
            }

            try {
                // Parser creation throws ConfigurationException when schema or JAXB setup fails.
                // It is caught so start still completes.
                this.parser = parserFactory.create(this, metrics);
            } catch (Exception e) {
                LOG.warn("FileRealm {} failed to create an XML parser", getName());
                return;
            }

            final String relativeFileName = entity.getConfiguration().getFilePath();
            // Resolved against baseDir. Under Path.resolve, an absolute file path replaces
            // baseDir.
            authFilePath = baseDir.toPath().resolve(relativeFileName);

            final FileRealmConfig authFileConfig = parseAuthFile(authFilePath);

            if (authFileConfig == null) {
                LOG.warn("FileRealm {} failed to load auth file {}", getName(), authFilePath);
                return;
            }

            permissionRepository = new FilePermissionRepository(executor, authFileConfig);
            // Set only after the repository exists, so isStarted() true implies
            // getPermissionRepository succeeds.
            started.set(true);

        }, executor).thenComposeAsync(ignored -> {
            //only start the file watcher if the previous methods completed without any issues.
            if (isStarted() && authFilePath != null) {
                // The callback runs on the watcher's thread, and the repository's write lock
                // guards the reload.
                fileWatcher = watcherFactory.create(authFilePath, this::reloadAuthFile);
                // Completes once the watcher has registered the directory.
                return fileWatcher.start();
            }
            return CompletableFuture.completedFuture(null);
        });

    }

    private void reloadAuthFile(final @NotNull Path file) {
        // A file that fails to parse or validate leaves the previous permissions in place.
        final FileRealmConfig config = parseAuthFile(file);
        if (config == null) {
            LOG.warn("FileRealm {} failed to reload auth file {}. Using previous configuration.", getName(), file);
        } else {
            if (permissionRepository != null) {
                permissionRepository.reload(config);
                LOG.info("FileRealm {} has reloaded its auth file {}", getName(), file);
            }
        }
    }


    private @Nullable FileRealmConfig parseAuthFile(final @NotNull Path file) {
        // The stream is closed here, because the parser does not close it. Returns null when there
        // is no parser, the file cannot be opened, or parsing fails.
        try (final InputStream inputStream = new FileInputStream(file.toFile())) {
            if (parser != null) {
                final FileRealmConfig parseResult = parser.parse(inputStream, file);
                return parseResult == null ? null : validator.validate(parseResult);
            }
            //else return null
        } catch (final IOException e) {
            LOG.debug("FileRealm {} failed to open the configured auth file {}", getName(), file.toAbsolutePath());
        }
        return null;
    }


    @Override
    public @NotNull CompletableFuture<Void> stop() {
        // The repository is not cleared, so it keeps serving the last loaded permissions after
        // stop.
        return CompletableFuture.runAsync(() -> {
            if (fileWatcher != null) {
                fileWatcher.stop();
            }
            started.set(false);
        }, executor);
    }

    public @NotNull FilePermissionRepository getPermissionRepository() {
        // Throws NullPointerException before a successful start.
        Preconditions.checkNotNull(permissionRepository, "Realm %s must be started before the PermissionRepository is accessed.", getName());
        return permissionRepository;
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

}
