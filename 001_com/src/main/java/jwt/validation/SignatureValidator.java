/*
 * Verifies the signature of an already parsed token against the key set, which the provider is
 * asked for on every validation. Only a token made of exactly one JSON Web Signature can pass. A
 * missing key or any JoseException gives false rather than an exception.
 */
package jwt.validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.security.Key;
import java.util.List;

import javax.inject.Provider;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the token's signature against the realm's JSON Web Key Set; the key is chosen by the
 * token's kid and alg. Unsigned ("none") tokens fail.
 */
public class SignatureValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(SignatureValidator.class);

    private final @NotNull Provider<JsonWebKeySet> jwkSetProvider;

    public SignatureValidator(final @NotNull Provider<JsonWebKeySet> jwkSetProvider) {
        this.jwkSetProvider = jwkSetProvider;
    }

    public boolean validate(final @NotNull JwtContext context) {
        // A nested or encrypted token gives more than one JOSE object or a non-signature object;
        // both are rejected here, before the cast below.
        if (context.getJoseObjects().size() != 1 || !(context.getJoseObjects().get(0) instanceof JsonWebSignature)) {
            log.debug("JWT is not a single JSON Web Signature.");
            return false;
        }
        final JsonWebSignature jws = (JsonWebSignature) context.getJoseObjects().get(0);
        try {
            // The resolver matches the header's kid and alg against the set's keys. A token with
            // no matching key ends in a JoseException, which the catch below turns into false.
            final Key key = new JwksVerificationKeyResolver(jwkSetProvider.get().getJsonWebKeys()).resolveKey(jws, List.of());
            jws.setKey(key);
            return jws.verifySignature();
        } catch (final JoseException e) {
            log.debug("JWT signature could not be verified: {}", e.getMessage());
            return false;
        }
    }
}
