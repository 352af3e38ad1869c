/*
 * Splits the string in one source variable into pieces with a PlaceholderExpander and writes the
 * pieces, by position, into a list of target variables of an entity lookup. Builder collects the
 * targets in order and requires the expander and the source before build. The work is synchronous:
 * the returned future is either already completed or already failed.
 */
package transform;

import regex.RegexExtractor;

import app.auth.spi.EntityLookup;

import placeholder.PlaceholderExpander;

import processing.VariableProcessor;

import variables.StringVariable;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitProcessor<T extends EntityLookup> implements VariableProcessor<T> {
    private static final @NotNull Logger log = LoggerFactory.getLogger(RegexExtractor.class);
    private final @NotNull PlaceholderExpander valueDisclosing;
    private final @NotNull ImmutableList<ESEVariable> variables;
    private final @NotNull ESEVariable fromVariable;

    /**
     * Private; instances come only from Builder.build.
     */
    private SplitProcessor(final @NotNull PlaceholderExpander valueDisclosing,
                           final @NotNull ESEVariable fromVariable,
                           final @NotNull ImmutableList<ESEVariable> variables) {
        this.valueDisclosing = valueDisclosing;
        this.variables = variables;
        this.fromVariable = fromVariable;
    }

    @Override
    public @NotNull CompletableFuture<T> processVariables(@NotNull T context) {
        final StringVariable from = (StringVariable) context.findByName(fromVariable.getName());
        final @Nullable String value = from.getStringValue();
        // A null source leaves every target untouched. It returns a failed future holding a
        // NullPointerException instead of throwing.
        if (value == null){
            log.debug("Tried to perform concatenation on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", from.getName());
            return CompletableFuture.failedFuture(new NullPointerException("content of 'from' variable was null"));
        }
        final @NotNull ImmutableList<String> split = valueDisclosing.resolve(value);
        // Writes min(targets, pieces) values by index. Example: pieces a, b and c with two targets
        // set them to a and b and drop c. Pieces a and b with three targets set the first two and
        // leave the third unchanged.
        if (variables.size() >= split.size()) {
            for (int i = 0; i < split.size(); i++) {
                // Each target name must resolve to a StringVariable in the context.
                final StringVariable to = (StringVariable) context.findByName(variables.get(i).getName());
                to.setStringValue(split.get(i));
            }
        } else {
            for (int i = 0; i < variables.size(); i++) {
                final StringVariable to = (StringVariable) context.findByName(variables.get(i).getName());
                to.setStringValue(split.get(i));
            }
        }
        return CompletableFuture.completedFuture(context);
    }

    /**
     * T is inferred from the assignment target, so the builder and the processor share the same
     * lookup type.
     */
    public static <T extends EntityLookup> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T extends EntityLookup> {
        /**
         * Holds the targets in the order they were added; the target at index i receives the piece
         * at index i.
         */
        private final ImmutableList.Builder<ESEVariable> variables;
        private ESEVariable fromVariable;
        private PlaceholderExpander valueDisclosing;

        public Builder() {
            variables = new ImmutableList.Builder<>();
        }

        public @NotNull Builder<T> addVariable(final @NotNull ESEVariable variable) {
            variables.add(variable);
            return this;
        }

        public @NotNull Builder<T> setFromVariable(final @NotNull ESEVariable fromVariable) {
            this.fromVariable = fromVariable;
            return this;
        }

        public @NotNull Builder<T> setValueDisclosing(final @NotNull PlaceholderExpander valueDisclosing) {
            this.valueDisclosing = valueDisclosing;
            return this;
        }

        /**
         * Zero targets are accepted. Processing then still resolves the value but writes nothing.
         */
        public @NotNull SplitProcessor<T> build(){
            if (valueDisclosing == null) {
                throw new IllegalStateException("ValueDisclosing must not be null");
            }
            if (fromVariable == null) {
                throw new IllegalStateException("From variable must not be null");
            }
            return new SplitProcessor<>(valueDisclosing, fromVariable, variables.build());
        }
    }
}
