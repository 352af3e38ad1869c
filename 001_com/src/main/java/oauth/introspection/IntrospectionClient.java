/*
 * Sends RFC 7662 introspection requests for one realm. The constructor builds the HTTP client once
 * and precomputes the Authorization header, so each introspect call only builds and sends a form
 * POST. Every request is timed and every failure is counted under metrics named after the realm.
 * The returned future either holds the JSON body of a 200 answer or fails.
 */
package oauth.introspection;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfiguration;
import com.hivemq.extensions.security.config.entity.realm.shared.IntrospectionEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.SimpleAuthEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a realm's introspection endpoint about a token (RFC 7662): a form POST of the token,
 * authenticated with the realm's simple-auth credentials by HTTP simple auth.
 */
public class IntrospectionClient {

    private static final @NotNull Logger log = LoggerFactory.getLogger(IntrospectionClient.class);

    private final @NotNull HttpClient httpClient;
    private final @Nullable IntrospectionEntity introspectionEntity;
    private final @Nullable String authorization;
    private final @NotNull String realmName;
    private final @NotNull Timer requestTimer;
    private final @NotNull Meter failureMeter;

    public IntrospectionClient(final @NotNull SSLContext sslContext,
                               final @NotNull JwtConfiguration configuration,
                               final @NotNull MetricRegistry metrics,
                               final @NotNull String realmName,
                               final @NotNull ExecutorService executor,
                               final @NotNull RuntimeEntity runtimeEntity) {
        // A connection attempt may take at most as long as the whole authentication may.
        this.httpClient = HttpClient.newBuilder()
                .sslContext(sslContext)
                .executor(executor)
                .connectTimeout(runtimeEntity.getEseTimeout())
                .build();
        this.introspectionEntity = configuration.getIntrospectionEntity();
        final SimpleAuthEntity simpleAuth = configuration.getSimpleAuthEntity();
        // The header is computed once. For example, user "a" and password "b" give the bytes of
        // "a:b", which Base64-encode to "YTpi" and yield "Basic YTpi". Without simple auth the
        // field is null, and no Authorization header is sent.
        this.authorization = simpleAuth == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (simpleAuth.getUserName() + ":" + simpleAuth.getPassword()).getBytes(StandardCharsets.UTF_8));
        this.realmName = realmName;
        // The realm name ends both metric names, so each realm gets its own timer and meter.
        // MetricRegistry returns the existing metric when the name is already registered.
        this.requestTimer = metrics.timer("com.hivemq.extensions.ese.introspection.time." + realmName);
        this.failureMeter = metrics.meter("com.hivemq.extensions.ese.introspection.failed." + realmName);
    }

    /**
     * @return the endpoint's JSON answer; fails when no endpoint is configured, the request fails
     *         or the endpoint answers with a status other than 200
     */
    @NotNull
    public CompletableFuture<String> introspect(final @NotNull String token) {
        // Fails at once without any network call, and the failure is still counted.
        if (introspectionEntity == null || introspectionEntity.getUri() == null) {
            failureMeter.mark();
            return CompletableFuture.failedFuture(new IllegalStateException("No introspection endpoint configured for realm " + realmName + "."));
        }
        // The per-request timeout comes from the endpoint setting, separate from the connect
        // timeout. URLEncoder percent-encodes any character of the token that would break the form
        // body.
        final HttpRequest.Builder request = HttpRequest.newBuilder(introspectionEntity.getUri())
                .timeout(Duration.ofMillis(introspectionEntity.getTimeout()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // The timer starts before sending and stops inside handle, so successful and failed
        // requests are both timed.
        final Timer.Context time = requestTimer.time();
        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    time.stop();
                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    if (error == null && response.statusCode() == 200) {
                        return response.body();
                    }
                    failureMeter.mark();
                    // When error is null, response is set, so the status can be read here.
                    log.debug("Introspection at realm {} failed: {}", realmName, error != null ? error.toString() : "HTTP status " + response.statusCode());
                    // Throwing inside handle fails the returned future with a CompletionException
                    // around the IOException. The underlying error is only logged, not passed on.
                    throw new CompletionException(new IOException("Introspection failed for realm " + realmName + "."));
                });
    }
}
