package oauth.realm;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A {@link DefaultApi20} with configurable authorization and access token endpoints.
 */
public class OAuthApi extends DefaultApi20 {

    /**
     * The access token endpoint.
     */
    @NotNull
    private final String accessTokenEndpoint;

    /**
     * The authorization base url.
     */
    @NotNull
    private final String authorizationBaseUrl;

    /**
     * Both endpoints are kept as given strings and returned unchanged when ScribeJava builds
     * authorization URLs and token requests.
     */
    public OAuthApi(final @NotNull String accessTokenEndpoint,
                    final @NotNull String authorizationBaseUrl) {
        this.accessTokenEndpoint = accessTokenEndpoint;
        this.authorizationBaseUrl = authorizationBaseUrl;
    }

    @Override
    public @NotNull String getAccessTokenEndpoint() {
        return accessTokenEndpoint;
    }

    @Override
    protected @NotNull String getAuthorizationBaseUrl() {
        return authorizationBaseUrl;
    }

}
