/*
 * Checks exp and nbf against one clock reading and reports the token's expiry to the caller. A
 * missing exp, a passed exp plus grace, a future nbf or a malformed time claim all yield an
 * invalid result with expiry 0.
 */
package jwt.validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the time claims: the token must carry exp, and is accepted until exp plus the grace
 * seconds; a token with nbf is not accepted before it.
 */
public class TimeClaimValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(TimeClaimValidator.class);

    private final long graceMillis;

    public TimeClaimValidator(final int graceSeconds) {
        // The 1000L widens the value to long before multiplying, so a large grace is not cut short
        // by int overflow.
        this.graceMillis = graceSeconds * 1000L;
    }

    @NotNull
    public TimeValidationResult validate(final @NotNull JwtContext context) {
        // A single clock reading is used for both checks so they agree.
        final long now = System.currentTimeMillis();
        try {
            final NumericDate exp = context.getJwtClaims().getExpirationTime();
            final NumericDate nbf = context.getJwtClaims().getNotBefore();
            // The comparison is strict. With exp at 1,000,000 ms and a grace of 30 s, the token
            // still passes at now = 1,030,000 ms and fails from 1,030,001 ms on.
            if (exp == null || exp.getValueInMillis() + graceMillis < now) {
                log.debug("JWT has no exp or expired at {} (grace {} ms).", exp, graceMillis);
                return new TimeValidationResult(false, 0);
            }
            // No grace applies to nbf, and an nbf equal to now already passes.
            if (nbf != null && nbf.getValueInMillis() > now) {
                log.debug("JWT is not valid before {}.", nbf);
                return new TimeValidationResult(false, 0);
            }
            // The expiry is exp itself, without the grace.
            return new TimeValidationResult(true, exp.getValueInMillis());
        } catch (final MalformedClaimException e) {
            log.debug("JWT has a malformed time claim: {}", e.getMessage());
            return new TimeValidationResult(false, 0);
        }
    }

    /**
     * The outcome; expiryMillis is the token's exp in epoch milliseconds.
     */
    public static class TimeValidationResult {

        public final boolean valid;
        public final long expiryMillis;

        TimeValidationResult(final boolean valid, final long expiryMillis) {
            this.valid = valid;
            this.expiryMillis = expiryMillis;
        }
    }
}
