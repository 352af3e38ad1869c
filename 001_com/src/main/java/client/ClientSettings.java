package client;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JWT parser shared by the JWT and OAuth authentication managers. It only reads the token's
 * header and claims; signature and claims are checked afterwards by the jwt.validation validators.
 */
@Singleton
public class ClientSettings {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClientSettings.class);

    private final @NotNull JwtConsumer consumer = new JwtConsumerBuilder()
            .setSkipAllValidators()
            .setDisableRequireSignature()
            .setSkipSignatureVerification()
            .build();

    private final @NotNull Meter parseFailures;

    @Inject
    public ClientSettings(final @NotNull MetricRegistry metricRegistry) {
        this.parseFailures = metricRegistry.meter("com.hivemq.extensions.ese.jwt.parse.failed");
    }

    /**
     * @return the parsed token, or null when the bytes are not a JWT in compact form
     */
    public @Nullable JwtContext parse(final @NotNull byte[] signedJwtData) {
        try {
            return consumer.process(new String(signedJwtData, StandardCharsets.UTF_8).trim());
        } catch (final InvalidJwtException e) {
            parseFailures.mark();
            log.trace("Could not parse JWT.", e);
            return null;
        }
    }
}
