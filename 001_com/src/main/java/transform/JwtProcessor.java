/*
 * Fills string variables from claims of a token held in one source variable of the context.
 * processVariables reads the source and parses it with the injected ClientSettings. For each
 * configured extraction it writes the claim, turned into text by the entity's converter, into the
 * named variable. A null source value or content the parser rejects leaves all variables as they
 * were, and the returned future completes normally.
 */
package transform;

import app.auth.spi.EntityLookup;
import app.auth.util.JwtClaimExtractor;

import client.ClientSettings;

import placeholder.ClaimConverter;

import processing.VariableProcessor;

import variables.StringVariable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jose4j.jwt.consumer.JwtContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the token in the source variable (text, or UTF-8 bytes) and writes each extraction's claim
 * to its STRING variable; a list claim is enclosed and joined, and an absent claim writes null.
 * The token is only read, not verified: that is the authentication manager's job.
 */
public class JwtProcessor<T extends EntityLookup> implements VariableProcessor<T> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(JwtProcessor.class);

    private final @NotNull ESEVariable source;
    private final @NotNull List<JwtExtractionEntity> extractions;
    private final @NotNull ClaimConverter converter;
    private final @NotNull ClientSettings parser;

    public JwtProcessor(final @NotNull JwtPreprocessorEntity entity, final @NotNull ClientSettings parser) {
        this.source = entity.getSource();
        this.extractions = entity.getExtractions();
        this.converter = entity.getEnclosing();
        this.parser = parser;
    }

    @Override
    public @NotNull CompletableFuture<T> processVariables(final @NotNull T context) {
        final Object value = context.findByName(source.getName()).getValue();
        if (value == null) {
            log.debug("Tried to read a JWT from ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", source.getName());
            return CompletableFuture.completedFuture(context);
        }
        // A byte array is passed to the parser as it is. Any other value is taken as a String and
        // encoded as UTF-8, e.g. "abc" becomes three bytes.
        final JwtContext jwt = parser.parse(value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.UTF_8));
        // A null from the parser means the content is not a token. The method returns before
        // touching any target variable.
        if (jwt == null) {
            log.debug("Content of ESEVariable ${{}} is not a JWT, this does not influence the state of ESEVariables.", source.getName());
            return CompletableFuture.completedFuture(context);
        }
        for (final JwtExtractionEntity extraction : extractions) {
            final StringVariable to = (StringVariable) context.findByName(extraction.getVariable().getName());
            // A claim the token lacks sets the target to null and overwrites any earlier value.
            // This differs from the null-source case above, which leaves targets alone. The cast
            // assumes each target is a STRING variable.
            to.setStringValue(JwtClaimExtractor.getClaimAsString(extraction.getClaim(), jwt, converter).orElse(null));
        }
        return CompletableFuture.completedFuture(context);
    }
}
