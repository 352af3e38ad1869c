/*
 * Starts and stops the extension's parts around a shared configuration. start runs them strictly
 * in sequence, and the joins block until the asynchronous steps finish. stop undoes only the realm
 * start.
 */
package modules;

import accesslog.AccessLogger;

import app.auth.manager.AuthenticationManagerRegistry;

import authentication.AuthenticatorFactory;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import realm.RealmManager;

/**
 * Starts the parts of the extension in the order that they need each other: the access log, the
 * realms, the authentication managers, then the pipelines that use them.
 */
public class SecurityModule {

    private final @NotNull AuthenticatorFactory authenticatorFactory;
    private final @NotNull AuthenticationManagerRegistry managerRegistry;
    private final @NotNull RealmManager realmManager;
    private final @NotNull AccessLogger accessLogger;
    private final @NotNull SecurityExtensionConfiguration configuration;

    public SecurityModule(final @NotNull AuthenticatorFactory authenticatorFactory,
                          final @NotNull AuthenticationManagerRegistry managerRegistry,
                          final @NotNull RealmManager realmManager,
                          final @NotNull AccessLogger accessLogger,
                          final @NotNull SecurityExtensionConfiguration configuration) {
        this.authenticatorFactory = authenticatorFactory;
        this.managerRegistry = managerRegistry;
        this.realmManager = realmManager;
        this.accessLogger = accessLogger;
        this.configuration = configuration;
    }

    public void start() {
        // Blocks until the access log has taken the configuration, so later steps can log through
        // it.
        accessLogger.applyConfiguration(configuration).join();
        realmManager.startAll();
        // The join ensures that the managers exist before createPipelines builds the pipelines
        // that use them.
        managerRegistry.createManagers(configuration).join();
        authenticatorFactory.createPipelines(configuration);
    }

    public void stop() {
        // Only the realms are stopped. The access log, managers and pipelines are left as they
        // are.
        realmManager.stopAll();
    }
}
