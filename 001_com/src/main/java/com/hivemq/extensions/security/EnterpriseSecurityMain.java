/*
 * Starts and stops the security extension. On start it builds the dependency graph from a
 * SecurityComponentImpl builder fed with the start input, then starts the security module. Next it
 * registers one client lifecycle listener and the authenticator provider with the broker, and
 * finally enables features that depend on the broker version. Any failure blocks startup and stops
 * whatever module was already created. The module kept in the field is the only state shared
 * between start and stop, and stopping reuses the same release step as a failed start.
 */
package com.hivemq.extensions.security;

import lifecycle.HiveMqVersionFeatures;
import modules.SecurityModule;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.config.ConfigurationException;
import security.injector.SecurityComponent;
import security.injector.SecurityComponentImpl;
import security.providers.ExtensionModule;

/**
 * Entry point of the HiveMQ Enterprise Security Extension.
 */
public class EnterpriseSecurityMain implements ExtensionMain {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(EnterpriseSecurityMain.class);

    /**
     * Null until the start method gets a module from the component, so stop and the error paths
     * must check for null before using it.
     */
    @Nullable
    private SecurityModule component;

    /**
     * The method which gets executed when the extension is loaded
     *
     * @param extensionStartInput  can be used to get extension information.
     * @param extensionStartOutput may be used to prevent the starting of this extension.
     */
    @Override
    public void extensionStart(@NotNull final ExtensionStartInput extensionStartInput, @NotNull final ExtensionStartOutput extensionStartOutput) {

        try {
            final long startTime = System.currentTimeMillis();

            // The result is discarded. Any exception thrown here reaches the generic catch below
            // and blocks startup before anything is registered.
            EnterpriseServices.controlCenterService();

            log.info("Starting HiveMQ Enterprise Security Extension.");

            final SecurityComponent securityComponent = SecurityComponentImpl.builder().extensionModule(new ExtensionModule(extensionStartInput)).build();

            // Assigned before start() is called, so if start() throws, the catch blocks can still
            // stop a partly started module through releaseComponent().
            component = securityComponent.securityModule();
            component.start(); // init all

            log.debug("Registering Authentication Expirer Provider.");
            final AuthenticationExpirer authenticationExpirer = securityComponent.authenticationExpirer();
            // The lambda ignores its input and returns the same expirer for every client, so a
            // single instance receives the lifecycle events of all clients.
            Services.eventRegistry().setClientLifecycleEventListener(input -> authenticationExpirer);

            final SecurityAuthenticatorProvider authenticatorProvider = securityComponent.securityAuthenticatorProvider();
            log.debug("Registering HiveMQ Authenticator Provider.");
            Services.securityRegistry().setAuthenticatorProvider(authenticatorProvider);

            log.debug("Adding HiveMQ version dependent features.");
            // Runs last, after both registrations, so the version-dependent features are added on
            // top of an extension that is already wired.
            securityComponent.securityModuleSupport().enableFeatures(HiveMqVersionFeatures.of(extensionStartInput));

            log.info("Started HiveMQ Enterprise Security Extension successfully in {}ms.", System.currentTimeMillis() - startTime);

        } catch (final ConfigurationException exception) {
            // A configuration error passes its own reason to the broker. Any other exception falls
            // to the next catch and reports only "Internal Error", with the stack trace logged.
            log.error("The HiveMQ Enterprise Security Extension could not start because of a configuration error: {}.", exception.getReason());
            extensionStartOutput.preventExtensionStartup(exception.getReason());
            releaseComponent();
        } catch (final Exception exception) {
            log.error("The HiveMQ Enterprise Security Extension could not start because of an internal error.", exception);
            extensionStartOutput.preventExtensionStartup("Internal Error");
            releaseComponent();
        }
    }

    /**
     * The method which gets executed when the extension is stopped.
     *
     * @param extensionStopInput  can be used to get extension information.
     * @param extensionStopOutput the stop output.
     */
    @Override
    public void extensionStop(@NotNull final ExtensionStopInput extensionStopInput, @NotNull final ExtensionStopOutput extensionStopOutput) {

        final long startTime = System.currentTimeMillis();

        log.info("Shutting down HiveMQ Enterprise Security Extension.");

        // This is safe after a failed start, because releaseComponent() does nothing when no
        // module was ever assigned.
        releaseComponent();

        log.info("Stopped HiveMQ Enterprise Security Extension successfully in {}ms.", System.currentTimeMillis() - startTime);
    }

    /**
     * Stops the security component, if it was created.
     */
    private void releaseComponent() {

        if (component != null) {
            component.stop();
        }
    }
}
