/*
 * Decides asynchronously whether a parsed token passes introspection. validate first lets tokens
 * through when introspection is off or the random draw skips them, fails when there is no client,
 * and otherwise sends the raw token through IntrospectionClient and reads the "active" field of
 * the JSON answer. No client, an unparsable answer and a failed request all complete the future
 * with false rather than exceptionally, so callers only ever see true or false.
 */
package jwt.validation;

import oauth.introspection.IntrospectionClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authentication.jwt.EnableIntrospectionEntity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When introspection is enabled, asks the realm's introspection endpoint whether the token is
 * active, for the configured share of tokens (sampling 0..1; the rest pass unasked). A token the
 * endpoint does not answer as active, or that cannot be introspected, fails.
 */
public class IntrospectionValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(IntrospectionValidator.class);

    private final @NotNull EnableIntrospectionEntity entity;
    private final @Nullable IntrospectionClient client;
    private final @NotNull ObjectMapper mapper;

    public IntrospectionValidator(final @NotNull EnableIntrospectionEntity entity,
                                  final @Nullable IntrospectionClient client,
                                  final @NotNull ObjectMapper mapper) {
        this.entity = entity;
        this.client = client;
        this.mapper = mapper;
    }

    @NotNull
    public CompletableFuture<Boolean> validate(final @NotNull JwtContext context) {
        // nextDouble lies in [0, 1), so a percentage of 0.25 introspects only draws below 0.25
        // (about one token in four). 1.0 introspects every token and 0 introspects none. A
        // disabled entity passes every token.
        if (!entity.get() || ThreadLocalRandom.current().nextDouble() >= entity.getPercentage()) {
            return CompletableFuture.completedFuture(true);
        }
        if (client == null) {
            log.debug("Introspection is enabled, but the realm has no introspection endpoint.");
            return CompletableFuture.completedFuture(false);
        }
        return client.introspect(context.getJwt())
                .thenApply(body -> {
                    try {
                        // path yields a missing node when "active" is absent, and asBoolean(false)
                        // turns that into false, so an answer without the field counts as
                        // inactive.
                        return mapper.readTree(body).path("active").asBoolean(false);
                    } catch (final Exception e) {
                        log.debug("Introspection answer is not JSON: {}", e.getMessage());
                        return false;
                    }
                })
                .exceptionally(e -> {
                    log.debug("Introspection failed: {}", e.getMessage());
                    return false;
                });
    }
}
