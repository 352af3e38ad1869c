/*
 * Passes the control-center authenticators that AuthenticatorFactory has built to the broker's
 * ControlCenterService. enableFeatures should run once the pipelines exist, because it reads the
 * authenticators from the factory at that moment. Each authenticator is set independently, and a
 * null one is skipped.
 */
package modules;

import authentication.AuthenticatorFactory;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import controlcenter.auth.ControlCenterLoginAuthenticator;
import controlcenter.enhanced.EnhancedLoginAuthenticator;

import java.io.File;

import lifecycle.HiveMqVersionFeatures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the broker what the started extension offers beyond MQTT authentication: the
 * control-center login authenticators of the configured pipelines.
 */
public class SecurityModuleSupport {

    private static final @NotNull Logger log = LoggerFactory.getLogger(SecurityModuleSupport.class);

    private final @NotNull AuthenticatorFactory authenticatorFactory;
    private final @NotNull ControlCenterService controlCenterService;

    public SecurityModuleSupport(final @NotNull AuthenticatorFactory authenticatorFactory,
                                 final @NotNull ControlCenterService controlCenterService) {
        this.authenticatorFactory = authenticatorFactory;
        this.controlCenterService = controlCenterService;
    }

    /**
     * A static helper that reads the broker's home folder from the start input. It needs no
     * instance.
     */
    public static @NotNull File resolveHivemqHome(final @NotNull ExtensionStartInput input) {
        return input.getServerInformation().getHomeFolder();
    }

    public void enableFeatures(final @NotNull HiveMqVersionFeatures features) {
        // Only the version is logged. Nothing in this method branches on it.
        log.debug("Enabling the control center features for HiveMQ {}.", features.getVersion());
        final ControlCenterLoginAuthenticator authenticator = authenticatorFactory.getControlCenterAuthenticator();
        // A null authenticator means none was built. The service is then not called, and whatever
        // it already holds stays in place.
        if (authenticator != null) {
            controlCenterService.setAuthenticator(authenticator);
        }
        final EnhancedLoginAuthenticator enhancedAuthenticator = authenticatorFactory.getEnhancedAuthenticator();
        // This check is independent of the one above, so either authenticator can be set without
        // the other.
        if (enhancedAuthenticator != null) {
            controlCenterService.setEnhancedAuthenticator(enhancedAuthenticator);
        }
    }
}
