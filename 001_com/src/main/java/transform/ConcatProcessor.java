/*
 * Joins the string values of several variables into one target variable of an entity lookup, using
 * a ClaimConverter to turn the list into a single string. Instances are made through Builder,
 * which collects source variables in order and requires a converter and a target before build.
 * Processing is synchronous, and the returned future is already complete.
 */
package transform;

import regex.RegexExtractor;

import app.auth.spi.EntityLookup;

import placeholder.ClaimConverter;

import processing.VariableProcessor;

import variables.StringVariable;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcatProcessor<T extends EntityLookup> implements VariableProcessor<T> {
    private static final @NotNull Logger log = LoggerFactory.getLogger(RegexExtractor.class);
    private final @NotNull ClaimConverter valueEnclosing;
    private final @NotNull ImmutableList<ESEVariable> variables;
    private final @NotNull ESEVariable toVariable;

    /**
     * Package-private; code outside the package creates instances through builder().
     */
    ConcatProcessor(final @NotNull ClaimConverter valueEnclosing, final @NotNull ImmutableList<ESEVariable> variables, final @NotNull ESEVariable toVariable) {
        this.valueEnclosing = valueEnclosing;
        this.variables = variables;
        this.toVariable = toVariable;
    }

    @Override
    public @NotNull CompletableFuture<T> processVariables(@NotNull T context) {
        // Values keep the order of the source list. A source whose value is null is logged and
        // skipped, so sources a, null and c give the converter a list of two values.
        final List<String> toConcat = variables.stream()
                .map(ESEVariable::getName)
                .map(context::findByName)
                .map(m -> (StringVariable) m)
                .filter(var -> {
                    String value = var.getStringValue();
                    if (value != null) {
                        return true;
                    }
                    log.debug("Tried to perform concatenation on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", var.getName());
                    return false;
                }).map(StringVariable::getStringValue)
                .collect(Collectors.toList());
        // The target is always overwritten, even when every source was null and the list is empty.
        // The target may also be one of the sources.
        final StringVariable to = (StringVariable) context.findByName(toVariable.getName());
        to.setStringValue(valueEnclosing.convert(toConcat));
        return CompletableFuture.completedFuture(context);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Holds the source variables in the order they were added; duplicates are kept.
         */
        private final ImmutableList.Builder<ESEVariable> variables;
        private ESEVariable toVariable;
        private ClaimConverter valueEnclosing;

        public Builder() {
            variables = new ImmutableList.Builder<>();
        }

        public @NotNull Builder addVariable(final @NotNull ESEVariable variable) {
            variables.add(variable);
            return this;
        }

        public @NotNull Builder setToVariable(final @NotNull ESEVariable toVariable) {
            this.toVariable = toVariable;
            return this;
        }

        public @NotNull Builder setValueEnclosing(final @NotNull ClaimConverter valueEnclosing) {
            this.valueEnclosing = valueEnclosing;
            return this;
        }

        /**
         * Zero source variables are accepted. build returns the raw type, so a typed result
         * depends on unchecked conversion at the call site.
         */
        public @NotNull ConcatProcessor build(){
            if (valueEnclosing == null) {
                throw new IllegalStateException("ValueEnclosing must not be null");
            }
            if (toVariable == null) {
                throw new IllegalStateException("To variable must not be null");
            }
            return new ConcatProcessor<>(valueEnclosing, variables.build(), toVariable);
        }
    }
}
