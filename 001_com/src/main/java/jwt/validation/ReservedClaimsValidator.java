package jwt.validation;

import app.auth.util.FunctionUtils;
import auth.TopicPermissionCreator;

import com.google.common.base.Splitter;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authentication.jwt.ReservedClaimsEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.ScopeEntity;

import app.auth.spi.EntityLookup;

import java.util.List;

import org.apache.commons.text.StringSubstitutor;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the configured reserved claims: the token's aud must hold the configured audience, its
 * iss must be one of the configured issuers, its sub must equal the configured subject and its
 * scopes must hold every configured scope. Configured aud and sub may use ${variable}s of the
 * authentication context. A claim that is not configured is not checked.
 */
public class ReservedClaimsValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ReservedClaimsValidator.class);

    private final @NotNull ReservedClaimsEntity entity;

    public ReservedClaimsValidator(final @NotNull ReservedClaimsEntity entity) {
        this.entity = entity;
    }

    @NotNull
    public ReservedValidationResult validate(final @NotNull JwtContext context, final @NotNull EntityLookup<?, ?> authContext) {
        final JwtClaims claims = context.getJwtClaims();
        final StringSubstitutor substitutor = TopicPermissionCreator.createSubstitutor(authContext);

        if (entity.getAud() != null) {
            final String aud = substitutor.replace(entity.getAud());
            final List<String> audiences = FunctionUtils.tryApply(claims, JwtClaims::getAudience).orElse(List.of());
            if (!audiences.contains(aud)) {
                log.debug("JWT audience {} does not contain {}.", audiences, aud);
                return ReservedValidationResult.INVALID;
            }
        }

        if (entity.getIss() != null) {
            final String iss = FunctionUtils.tryApply(claims, JwtClaims::getIssuer).orElse(null);
            if (!entity.getIss().contains(iss)) {
                log.debug("JWT issuer {} is not one of {}.", iss, entity.getIss());
                return ReservedValidationResult.INVALID;
            }
        }

        String subject = null;
        if (entity.getSub() != null) {
            subject = FunctionUtils.tryApply(claims, JwtClaims::getSubject).orElse(null);
            if (subject == null || !subject.equals(substitutor.replace(entity.getSub()))) {
                log.debug("JWT subject {} does not match the configured subject.", subject);
                return ReservedValidationResult.INVALID;
            }
        }

        List<String> scopes = null;
        final ScopeEntity scope = entity.getScope();
        if (scope != null) {
            // The scopes are read from the scope claim, or from the alt claim when the token has
            // no scope claim; a string claim holds them separated by spaces (RFC 6749).
            final String claimName = !claims.hasClaim("scope") && scope.getAlt() != null ? scope.getAlt() : "scope";
            scopes = readScopes(claims, claimName);
            if (scopes == null || !scopes.containsAll(scope.getValue())) {
                log.debug("JWT scopes {} in claim {} do not contain {}.", scopes, claimName, scope.getValue());
                return ReservedValidationResult.INVALID;
            }
        }

        return new ReservedValidationResult(true, subject, scopes);
    }

    private static @Nullable List<String> readScopes(final @NotNull JwtClaims claims, final @NotNull String claimName) {
        if (claims.isClaimValueStringList(claimName)) {
            return FunctionUtils.tryApply(claims, c -> c.getStringListClaimValue(claimName)).orElse(null);
        }
        return FunctionUtils.tryApply(claims, c -> c.getStringClaimValue(claimName))
                .map(value -> Splitter.on(' ').omitEmptyStrings().splitToList(value))
                .orElse(null);
    }

    /**
     * The outcome; subject and scopes are set when they were checked and then take precedence over
     * the token's own sub and scope claims.
     */
    public static class ReservedValidationResult {

        static final @NotNull ReservedValidationResult INVALID = new ReservedValidationResult(false, null, null);

        public final boolean valid;
        public final @Nullable String subject;
        public final @Nullable List<String> scopes;

        ReservedValidationResult(final boolean valid, final @Nullable String subject, final @Nullable List<String> scopes) {
            this.valid = valid;
            this.subject = subject;
            this.scopes = scopes;
        }
    }
}
