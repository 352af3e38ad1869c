package app.auth.util;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import placeholder.ClaimConverter;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;

public class JwtClaimExtractor {

    /**
     * Used in log messages. Returns "UNKNOWN" when the jti claim is absent, null or not readable
     * as a string.
     */
    @NotNull
    public static String getJwtIdOrUnknown(@NotNull final JwtContext context) {
        if (!context.getJwtClaims().hasClaim("jti")) {
            return "UNKNOWN";
        }

        return FunctionUtils.tryApply(context.getJwtClaims(), JwtClaims::getJwtId)
                .orElse("UNKNOWN");
    }

    /**
     * Empty when the sub claim is absent, null or not readable as a string.
     */
    @NotNull
    public static Optional<String> getSubject(@NotNull final JwtContext context) {
        if (!context.getJwtClaims().hasClaim("sub")) {
            return Optional.empty();
        }

        return FunctionUtils.tryApply(context.getJwtClaims(), JwtClaims::getSubject);
    }

    /**
     * Extract the scopes from the claims of a JWT.
     * <p>
     * The scopes may be given in two different ways:
     * <ul>
     *     <li>As a single string entry</li>
     *     <li>As a list</li>
     * </ul>
     * This method will handle both scenarios transparently and transform the entry into a list.
     *
     * @param context Context of the JWT.
     * @return An optional list of scopes or an empty optional, if there are no scopes defined.
     */
    @NotNull
    public static Optional<List<String>> getScopes(@NotNull final JwtContext context) {
        // An absent scope claim yields an empty Optional without attempting either read.
        if (!context.getJwtClaims().hasClaim("scope")) {
            return Optional.empty();
        }

        // First we try whether the scopes are given as a list
        var out = FunctionUtils.tryApply(context.getJwtClaims(), claims -> claims.getStringListClaimValue("scope"));
        // An empty list is not returned; the string read then fails on the list value. So ["a"]
        // gives ["a"], [] gives empty, and "a b" gives the single entry "a b", which is not split
        // on spaces.
        if (out.isPresent() && !out.get().isEmpty()) {
            return out;
        }

        // If it fails, we assume that we have a string here which we can convert
        return FunctionUtils.tryApply(context.getJwtClaims(), claims -> claims.getStringClaimValue("scope")).map(ImmutableList::of);
    }

    /**
     * Extract a claim as string.
     * <p>
     * This method will first check whether the claim exists as string entry and return it. If there is none, it
     * will check if there is a non-empty list by this claim name and convert it into a string. If thats not given
     * as well, the optional will be empty.
     *
     * @param name           Name of the claim.
     * @param context        Context of the JWT.
     * @param claimConverter The Converter to transform several objects to strings.
     * @return An optional containing a string, or an empty optional if the claim does not exist.
     */
    @NotNull
    public static Optional<String> getClaimAsString(
            @NotNull final String name,
            @NotNull final JwtContext context,
            @NotNull final ClaimConverter claimConverter) {

        final var claims = context.getJwtClaims();
        // Checked first so that a missing claim never reaches the converter.
        if (!claims.hasClaim(name)) {
            return Optional.empty();
        }

        // First we try to extract a simple string
        final var out = FunctionUtils.tryApply(claims, jwtClaims -> jwtClaims.getStringClaimValue(name));
        // A claim that is neither a string nor a string list fails both reads and yields an empty
        // Optional, even though hasClaim was true.
        if (out.isPresent()) {
            return out;
        }

        // Second we try to get a list and convert it into a string
        return FunctionUtils.tryApply(claims, jwtClaims -> jwtClaims.getStringListClaimValue(name))
                .filter(Predicate.not(List::isEmpty))
                .map(claimConverter::convert);
    }
}
