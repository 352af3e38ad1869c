/*
 * Builds a JWT authenticator from a realm and a validation entity, then counts each outcome. The
 * constructor derives every validator from those two inputs: reserved claims, time claims with the
 * expiry grace, custom claims, a signature check against the realm's JWK set, and introspection.
 * It hands them to the base class together with a claim converter. authenticate runs the base
 * token check and marks the success or failure meter from its result.
 */
package jwt;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.JwtAuthenticator;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

import client.ClientSettings;

import jwt.validation.CustomClaimValidator;
import jwt.validation.IntrospectionValidator;
import jwt.validation.ReservedClaimsValidator;
import jwt.validation.SignatureValidator;
import jwt.validation.TimeClaimValidator;

import placeholder.ClaimConverter;

import realm.jwt.JwtRealm;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtValidationEntity;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import java.util.concurrent.CompletableFuture;

/**
 * The jwt-authentication-manager: checks the token in ${authentication-secret} against its
 * jwt-realm and the configured jwt-validation.
 */
public class JwtAuthenticationManager<I, O, V extends AbstractAuthContext<I, O> & SecretSource & ClaimTarget> extends JwtAuthenticator<I, O, V> {

    public JwtAuthenticationManager(
            final @NotNull JwtRealm realm,
            final @NotNull JwtValidationEntity validation,
            final @NotNull ClientSettings clientSettings,
            final @NotNull AuthenticationExpirer connectionExpirer,
            final @NotNull ObjectMapper mapper,
            final @NotNull MetricRegistry registry) {
        // getExpGrace is read twice: its value goes to the time-claim validator, and its
        // isDisconnect flag is passed separately to the base class. The claim converter uses {{
        // and }} as placeholder delimiters and is labelled with this manager's type name.
        super(realm, clientSettings, connectionExpirer, registry, new ReservedClaimsValidator(validation.getReservedClaims()),
                new TimeClaimValidator(validation.getExpGrace().get()), new CustomClaimValidator(validation.getCustomClaims()),
                new SignatureValidator(realm.getJwkSetProvider()),
                new IntrospectionValidator(validation.getIntrospection(), realm.getTokenValidator(), mapper),
                validation.getExpGrace().isDisconnect(),
                new ClaimConverter("{{", "}}", "jwt-authentication-manager"));
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(final @NotNull V authContext) {
        // Metering happens in thenApply, so a token check that completes exceptionally marks
        // neither meter, and the exception reaches the caller unchanged.
        return authenticateToken(authContext).thenApply(result -> {
            if (result.isSuccess()) {
                successMeter.mark();
            } else {
                failureMeter.mark();
            }
            return result;
        });
    }

    /**
     * The same string also labels the claim converter built in the constructor.
     */
    @Override
    protected @NotNull String getRealmType() {
        return "jwt-authentication-manager";
    }
}
