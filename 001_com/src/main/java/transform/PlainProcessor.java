/*
 * Moves values between context variables by an ordered list of transformations, converting between
 * text and bytes where the variable types differ. processVariables looks up each pair by name and
 * skips a null source. It then copies the value directly, converts text to bytes through toBytes,
 * or converts bytes to text through toText. Because transformations run in order, a later one can
 * read a variable that an earlier one wrote.
 */
package transform;

import app.auth.spi.EntityLookup;

import processing.VariableProcessor;

import variables.Variable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainTransformationEntity;
import com.hivemq.extensions.security.crypto.Codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies each transformation's from variable to its to variable, in order. Between a STRING and a
 * BYTE variable the value goes through the transformation's encoding, which validation has set.
 */
public class PlainProcessor<T extends EntityLookup> implements VariableProcessor<T> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(PlainProcessor.class);

    private final @NotNull List<PlainTransformationEntity> transformations;

    public PlainProcessor(final @NotNull PlainPreprocessorEntity entity) {
        this.transformations = entity.getTransformations();
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull CompletableFuture<T> processVariables(final @NotNull T context) {
        for (final PlainTransformationEntity transformation : transformations) {
            final ESEVariable from = transformation.getFrom();
            final ESEVariable to = transformation.getTo();
            // Both variables are looked up by name on each run, so the context must hold every
            // variable the configuration names.
            final Object value = context.findByName(from.getName()).getValue();
            // Like the other processors, a null source leaves the target as it is.
            if (value == null) {
                log.debug("Tried to copy ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", from.getName());
                continue;
            }
            final Variable target = context.findByName(to.getName());
            // Equal types hand the value to the target unchanged, with no encoding step.
            if (from.getType() == to.getType()) {
                target.setValue(value);
            } else if (from.getType() == ESEVariable.Type.STRING) {
                try {
                    // A rejected string leaves the target with its old value, and the loop moves
                    // on to the next transformation.
                    target.setValue(toBytes((String) value, transformation.getEncoding()));
                } catch (final IllegalArgumentException e) {
                    log.debug("Value of ESEVariable ${{}} is not valid {}, ESEVariable ${{}} is left unchanged.", from.getName(), transformation.getEncoding(), to.getName());
                }
            } else {
                target.setValue(toText((byte[]) value, transformation.getEncoding()));
            }
        }
        return CompletableFuture.completedFuture(context);
    }

    private static @NotNull byte[] toBytes(final @NotNull String value, final @NotNull Codec codec) {
        // With BASE64 the text is decoded as Base64, e.g. "AAAA" gives three bytes. Any other
        // codec takes the UTF-8 bytes of the text.
        return codec == Codec.BASE64 ? Codec.decodeBase64(value) : value.getBytes(StandardCharsets.UTF_8);
    }

    private static @NotNull String toText(final @NotNull byte[] value, final @NotNull Codec codec) {
        // The reverse direction: BASE64 encodes the bytes, with three bytes giving four
        // characters, and any other codec reads them as UTF-8.
        return codec == Codec.BASE64 ? Base64.getEncoder().encodeToString(value) : new String(value, StandardCharsets.UTF_8);
    }
}
