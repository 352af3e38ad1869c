/*
 * Applies each configured case transformation to its string variable in the context, one after
 * another, and completes at once with the same context.
 */
package transform;

import app.auth.spi.EntityLookup;

import processing.VariableProcessor;

import variables.StringVariable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCase;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCaseTransformationEntity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Rewrites each listed string variable in place in upper or lower case (Locale.ROOT). A null value
 * stays null.
 */
public class LetterCaseProcessor<T extends EntityLookup> implements VariableProcessor<T> {

    private final @NotNull List<LetterCaseTransformationEntity> transformations;

    public LetterCaseProcessor(final @NotNull LetterCasePreprocessorEntity entity) {
        this.transformations = entity.getTransformations();
    }

    @Override
    public @NotNull CompletableFuture<T> processVariables(final @NotNull T context) {
        for (final LetterCaseTransformationEntity transformation : transformations) {
            // The cast assumes the listed variable is a STRING variable. A variable listed twice
            // is transformed twice, and the later transformation decides the result.
            final StringVariable variable = (StringVariable) context.findByName(transformation.getVariable().getName());
            final String value = variable.getStringValue();
            if (value != null) {
                // Locale.ROOT keeps the result independent of the server's default locale:
                // lowercasing "TITLE" under a Turkish default would give a dotless i, while here
                // it gives "title". Any case other than UPPER lowercases.
                variable.setStringValue(transformation.getLetterCase() == LetterCase.UPPER
                        ? value.toUpperCase(Locale.ROOT)
                        : value.toLowerCase(Locale.ROOT));
            }
        }
        return CompletableFuture.completedFuture(context);
    }
}
