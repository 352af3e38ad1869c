/*
 * Starts an enhanced control center login by asking the service for redirect information and
 * sending the user to its URL. Each page load creates a new LoginHttpCallbackHandler that holds
 * the state value of that redirect, so only a callback that presents the same state can complete
 * the login. A URL that cannot be parsed fails the login at once instead of redirecting.
 */
package controlcenter.enhanced;

import monitoring.AuthMetrics;

import service.EnhancedAuthService;

import app.auth.manager.LoginRedirectInfo;

import accesslog.AccessLogger;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadOutput;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedLoginAuthenticator implements ControlCenterEnhancedAuthenticator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(EnhancedLoginAuthenticator.class);

    @NotNull
    private final EnhancedAuthService enhancedAuthService;
    @NotNull
    private final RuntimeEntity config;
    @NotNull
    private final ExecutorService executor;
    @NotNull
    private final AccessLogger auditor;
    @NotNull
    private final AuthMetrics metrics;


    public EnhancedLoginAuthenticator(final @NotNull EnhancedAuthService enhancedAuthService,
                                      final @NotNull RuntimeEntity config,
                                      final @NotNull ExecutorService executor,
                                      final @NotNull AccessLogger auditor,
                                      final @NotNull AuthMetrics metrics) {

        this.enhancedAuthService = enhancedAuthService;
        this.config = config;
        this.executor = executor;
        this.auditor = auditor;
        this.metrics = metrics;
    }


    @Override
    public void onLoginLoad(final @NotNull LoginLoadInput input, final @NotNull LoginLoadOutput output) {
        // Fetched on each load, so every redirect gets its own state, URL and callback timeout.
        final LoginRedirectInfo redirectInfo = enhancedAuthService.getRedirectInfo();
        // create a callback
        final LoginHttpCallbackHandler callbackHandler = new LoginHttpCallbackHandler(redirectInfo.getState(),
                config, enhancedAuthService, executor, auditor, metrics);
        // The guard skips reading the source IP and URL when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Redirecting user with IP {} to authentication-url {}", input.getRequest().getSourceIp(),
                    redirectInfo.getUrl());
        }
        try {
            // The SDK invokes the callback handler when the user returns, within the callback
            // timeout taken from the redirect info.
            output.redirectUser(new URL(redirectInfo.getUrl()), redirectInfo.getCallbackTimeout(),
                    callbackHandler);

        } catch (final MalformedURLException e) {
            logger.trace("Control center redirect failed due to malformed URL: {}", redirectInfo.getUrl());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
            // The URL constructor threw before redirectUser was reached, so no callback is
            // registered and the login simply fails.
            output.failAuthentication();
        }
    }
}
