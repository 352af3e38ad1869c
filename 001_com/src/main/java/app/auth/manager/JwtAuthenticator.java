/*
 * Base for managers that authenticate a client by a signed JWT taken from the context's secret.
 * authenticateToken runs a fixed chain: realm running, secret present, token parses, reserved
 * claims, optional time claims, custom claims, then signature, and finally the asynchronous
 * introspection check. Each synchronous failure returns an already completed failed result, with
 * OTHER, UNKNOWN_KEY or WRONG_SECRET as the reason. On success the subject and scopes are written
 * into the context's claim target, and the token expiry may be registered with the connection
 * expirer. Subclasses supply the realm type name used in log messages.
 */
package app.auth.manager;

import static app.auth.manager.AuthResultCodes.AuthFailureReason.OTHER;
import static app.auth.manager.AuthResultCodes.AuthFailureReason.UNKNOWN_KEY;
import static app.auth.manager.AuthResultCodes.AuthFailureReason.WRONG_SECRET;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import app.auth.spi.ClaimTarget;
import app.auth.spi.ClientAware;
import app.auth.spi.SecretSource;
import app.auth.util.JwtClaimExtractor;
import auth.AbstractAuthContext;
import auth.SimpleAuthContext;
import placeholder.ClaimConverter;
import client.ClientSettings;
import realm.Realm;
import jwt.validation.CustomClaimValidator;
import jwt.validation.IntrospectionValidator;
import jwt.validation.ReservedClaimsValidator;
import jwt.validation.SignatureValidator;
import jwt.validation.TimeClaimValidator;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses decide when authenticateToken runs and may mark the success and failure meters.
 */
public abstract class JwtAuthenticator<I, O, V extends AbstractAuthContext<I, O> & SecretSource & ClaimTarget> implements AuthenticationManager<V> {

    /**
     * Formats expiry instants in the JVM's default time zone, only for trace logging.
     */
    @NotNull
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS XXX").withZone(ZoneId.systemDefault());

    private static final Logger LOG = LoggerFactory.getLogger(JwtAuthenticator.class);
    @NotNull
    private final Realm realm;
    @NotNull
    private final ClientSettings jwtParser;
    /**
     * May be null; when it is, no connection expiry is set even if expiry is enabled.
     */
    @Nullable
    private final AuthenticationExpirer connectionExpirer;
    @NotNull
    private final ReservedClaimsValidator jwtValidator;
    /**
     * May be null; then no time claims are checked and no expiry is ever set.
     */
    @Nullable
    private final TimeClaimValidator expiryValidator;
    @NotNull
    private final CustomClaimValidator customClaimValidator;
    @NotNull
    private final SignatureValidator signatureValidator;
    /**
     * The only check that completes asynchronously; it runs last, after all synchronous checks
     * have passed.
     */
    @NotNull
    private final IntrospectionValidator asyncClaimValidator;
    /**
     * Expiry is applied only when this flag is true and the time validator produced a result.
     */
    private final boolean expiryEnabled;

    @NotNull
    private final ClaimConverter claimConverter;

    /**
     * One meter per realm name; with realm name corp the success meter is
     * com.hivemq.extensions.ese.jwt.validate.success.corp.
     */
    @NotNull
    protected final Meter successMeter;
    @NotNull
    protected final Meter failureMeter;

    protected JwtAuthenticator(
            @NotNull final Realm realm,
            @NotNull final ClientSettings jwtParser,
            @Nullable final AuthenticationExpirer connectionExpirer,
            @NotNull final MetricRegistry registry,
            @NotNull final ReservedClaimsValidator jwtValidator,
            @Nullable final TimeClaimValidator expiryValidator,
            @NotNull final CustomClaimValidator customClaimValidator,
            @NotNull final SignatureValidator signatureValidator,
            @NotNull final IntrospectionValidator asyncClaimValidator,
            final boolean expiryEnabled,
            @NotNull final ClaimConverter claimConverter) {

        this.realm = realm;
        this.jwtParser = jwtParser;
        this.connectionExpirer = connectionExpirer;
        this.jwtValidator = jwtValidator;
        this.expiryValidator = expiryValidator;
        this.customClaimValidator = customClaimValidator;
        this.signatureValidator = signatureValidator;
        this.asyncClaimValidator = asyncClaimValidator;
        this.expiryEnabled = expiryEnabled;
        this.claimConverter = claimConverter;

        this.successMeter = registry.meter("com.hivemq.extensions.ese.jwt.validate.success." + realm.getName());
        this.failureMeter = registry.meter("com.hivemq.extensions.ese.jwt.validate.failed." + realm.getName());
    }

    @NotNull
    protected CompletableFuture<@NotNull AuthResultCodes<V>> authenticateToken(@NotNull final V authContext) {

        // the realm must be running
        if (!this.realm.isStarted()) {
            LOG.error("Tried to authenticate against a not running realm {}.", this.realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    OTHER));
        }

        // The raw JWT comes from the byte secret of the context's secret source; when it is null,
        // the result fails with UNKNOWN_KEY.
        final var signedJwtData = authContext.getSecretSource().secret.getValueBytes();
        if (signedJwtData == null) {
            LOG.debug("ESEVariable {} must be set before using a {}.", ESEVariable.AUTHENTICATION_BYTE_SECRET, this.getRealmType());
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    UNKNOWN_KEY));
        }

        // try to parse the data as JWT
        final var context = this.jwtParser.parse(signedJwtData);
        // Unparseable data is also reported as UNKNOWN_KEY, not WRONG_SECRET.
        if (context == null) {
            LOG.debug("Could not parse content of ESEVariable {} into a JWT.", ESEVariable.AUTHENTICATION_BYTE_SECRET);
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    UNKNOWN_KEY));
        }

        // The guard avoids extracting the jti and client ID when debug logging is off.
        if (LOG.isDebugEnabled()) {
            if (authContext instanceof ClientAware) {
                LOG.debug("Validating JWT token with jti {} from client with ID {}.",
                        JwtClaimExtractor.getJwtIdOrUnknown(context),
                        StructuredArguments.value("clientId", ((ClientAware) authContext).getClientContext().clientId.getValue()));
            } else {
                LOG.debug("Validating JWT token with jti {}", JwtClaimExtractor.getJwtIdOrUnknown(context));
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("JWT compact form {}.", context.getJwt());
        }

        // The result is kept because its subject and scopes take precedence over the token's own
        // claims when the context is filled later.
        final var reservedValidation = this.jwtValidator.validate(context, authContext);
        if (!reservedValidation.valid) {
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    WRONG_SECRET));
        }

        // Stays null when no expiry validator is configured, which later disables expiry handling.
        TimeClaimValidator.TimeValidationResult timeValidationResult = null;
        if (this.expiryValidator != null) {
            timeValidationResult = this.expiryValidator.validate(context);
            if (!timeValidationResult.valid) {
                return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                        authContext,
                        false,
                        WRONG_SECRET));
            }
        }

        // && short-circuits, so the signature is verified only after the custom claims pass.
        final var claimsValid = this.customClaimValidator.validate(context, authContext)
                && this.signatureValidator.validate(context);

        if (!claimsValid) {
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(
                    authContext,
                    false,
                    WRONG_SECRET));
        }

        // Copied into a final local so the lambda below can capture it.
        final var finalTimeValidationResult = timeValidationResult;
        return asyncClaimValidator.validate(context)
                .thenApply(valid -> {
                    // A failed introspection completes the future with WRONG_SECRET; an
                    // exceptional future from the validator is passed through unchanged.
                    if (!valid) {
                        return new DefaultAuthenticationResult<>(authContext, false, WRONG_SECRET);
                    }

                    // Expiry needs both the flag and a time result. expiryMillis is in epoch
                    // milliseconds, as the Instant conversion shows.
                    if (this.expiryEnabled && finalTimeValidationResult != null) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Setting authentication expiry to {} from JWT with jti {}.",
                                    TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(finalTimeValidationResult.expiryMillis)),
                                    JwtClaimExtractor.getJwtIdOrUnknown(context));
                        }

                        // Expiry is registered only for SimpleAuthContext inputs and only when an
                        // expirer exists; otherwise it is skipped without any effect.
                        if (authContext instanceof SimpleAuthContext && this.connectionExpirer != null) {
                            this.connectionExpirer.setConnectionExpiry(
                                    ((SimpleAuthContext) authContext).getInput(),
                                    finalTimeValidationResult.expiryMillis);
                        }
                    }

                    // Subject from reserved validation wins; otherwise the sub claim is used, or
                    // null when it is absent or unreadable.
                    if (reservedValidation.subject != null) {
                        authContext.getClaimTarget().key.setValue(reservedValidation.subject);
                    } else {
                        authContext.getClaimTarget().key.setValue(JwtClaimExtractor.getSubject(context).orElse(null));
                    }

                    // Scopes are chosen the same way, then turned into the role value by the claim
                    // converter; with no scope claim the converter receives null.
                    if (reservedValidation.scopes != null) {
                        authContext.getClaimTarget().roleKey.setValue(this.claimConverter.convert(reservedValidation.scopes));
                    } else {
                        authContext.getClaimTarget().roleKey.setValue(this.claimConverter.convert(JwtClaimExtractor.getScopes(context).orElse(null)));
                    }

                    // Success results carry no failure reason.
                    return new DefaultAuthenticationResult<>(authContext, true, null);

                });
    }

    /**
     * Named in the debug message logged when the byte secret is missing.
     */
    @NotNull
    protected abstract String getRealmType();
}
