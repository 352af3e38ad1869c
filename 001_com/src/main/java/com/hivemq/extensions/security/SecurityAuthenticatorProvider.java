package com.hivemq.extensions.security;

import authentication.AuthenticatorFactory;

import auth.TopicPermissionCreator;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.Authenticator;
import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;

import javax.inject.Inject;

/**
 * Provides the HiveMQ authenticator for each connecting client.
 */
public class SecurityAuthenticatorProvider implements AuthenticatorProvider {

    @NotNull
    private final AuthenticatorFactory factory;
    @NotNull
    private final TopicPermissionCreator permissionCreator;
    @NotNull
    private final Counter connectCounter;

    /**
     * MetricRegistry.counter returns the existing counter of that name or creates it, so every
     * instance increments the same metric.
     */
    @Inject
    public SecurityAuthenticatorProvider(@NotNull final AuthenticatorFactory factory, @NotNull final MetricRegistry metricRegistry, @NotNull final TopicPermissionCreator creator) {
        this.factory = factory;
        this.permissionCreator = creator;
        connectCounter = metricRegistry.counter("com.hivemq.extensions.ese.connect");
    }

    /**
     * Counts the connect and creates the authenticator for the connecting client.
     *
     * @param authenticatorProviderInput can be used to get information for this specific client as well as other information.
     * @return the authenticator for this access request.
     */
    @Override
    public @Nullable Authenticator getAuthenticator(@NotNull final AuthenticatorProviderInput authenticatorProviderInput) {

        // Incremented before the authenticator is created, so a connect is counted even if
        // creation throws.
        connectCounter.inc();
        // A new authenticator is built per call, while all of them share the same
        // TopicPermissionCreator.
        return factory.create(authenticatorProviderInput).authenticator(permissionCreator);
    }
}
