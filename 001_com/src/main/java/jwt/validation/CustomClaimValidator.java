/*
 * validate walks the configured claims in order and returns false at the first mismatch, so an
 * empty claim list always passes.
 */
package jwt.validation;

import app.auth.spi.EntityLookup;
import auth.TopicPermissionCreator;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authentication.jwt.CustomClaimEntity;

import java.util.Collection;
import java.util.List;

import org.apache.commons.text.StringSubstitutor;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the custom claims: the token must hold every configured claim with the configured value
 * (a list claim must contain it). Configured values may use ${variable}s of the authentication
 * context.
 */
public class CustomClaimValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(CustomClaimValidator.class);

    private final @NotNull List<CustomClaimEntity> customClaims;

    public CustomClaimValidator(final @NotNull List<CustomClaimEntity> customClaims) {
        this.customClaims = customClaims;
    }

    public boolean validate(final @NotNull JwtContext context, final @NotNull EntityLookup<?, ?> authContext) {
        final JwtClaims claims = context.getJwtClaims();
        // One substitutor is built per call from this authentication context, so ${variable}s in
        // configured values resolve to the current client's values.
        final StringSubstitutor substitutor = TopicPermissionCreator.createSubstitutor(authContext);
        for (final CustomClaimEntity customClaim : customClaims) {
            final Object actual = claims.getClaimValue(customClaim.getName());
            final String expected = substitutor.replace(customClaim.getValue());
            // The comparison uses string forms. A numeric claim 42 matches a configured "42", and
            // a list claim ["a","b"] matches "b". A missing claim is null and never matches, while
            // a null element inside a list becomes "null" through String.valueOf.
            final boolean matches = actual instanceof Collection
                    ? ((Collection<?>) actual).stream().anyMatch(value -> expected.equals(String.valueOf(value)))
                    : actual != null && expected.equals(String.valueOf(actual));
            if (!matches) {
                log.debug("JWT claim {} with value {} does not match the configured value.", customClaim.getName(), actual);
                return false;
            }
        }
        return true;
    }
}
