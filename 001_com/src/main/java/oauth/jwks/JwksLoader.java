package oauth.jwks;

import app.auth.error.TrustStoreException;
import app.auth.util.TrustStores;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfiguration;

import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;

/**
 * Builds the JWK set source of a JWT or OAuth realm: the keys are fetched from the jwks-endpoint on
 * first use and kept for the configured cache duration (or the endpoint's cache headers).
 */
public class JwksLoader {

    /**
     * @throws TrustStoreException when the configured trust store cannot be read
     */
    @NotNull
    public static HttpsJwks load(final @NotNull JwtConfiguration configuration) throws TrustStoreException {
        final HttpsJwks jwks = new HttpsJwks(configuration.getJwksEndpoint().toString());
        jwks.setDefaultCacheDuration(configuration.getCacheDuration());
        // Without a trust store the JVM's default trust applies.
        if (configuration.getTrustStore() != null) {
            final Get get = new Get();
            get.setSslSocketFactory(TrustStores.createSocketFactory(configuration.getTrustStore()));
            jwks.setSimpleHttpGet(get);
        }
        return jwks;
    }
}
