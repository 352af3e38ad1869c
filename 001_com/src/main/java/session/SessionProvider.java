/*
 * Turns a pipeline's preprocessor entities into VariableProcessor objects and chains them over a
 * context. createProcessors dispatches each entity by its concrete type to the matching processor.
 * The static process method runs such a list one after another as a chain of futures. The injected
 * ClientSettings is passed to each JWT processor built here.
 */
package session;

import app.auth.spi.EntityLookup;

import client.ClientSettings;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import processing.VariableProcessor;
import regex.RegexExtractor;
import transform.ConcatProcessor;
import transform.JwtProcessor;
import transform.LetterCaseProcessor;
import transform.LoggingProcessor;
import transform.PlainProcessor;
import transform.SplitProcessor;
import transform.X509Processor;

/**
 * Builds the preprocessors of a pipeline from their entities and runs them, in order, on the
 * variables of one authentication.
 */
@Singleton
public class SessionProvider {

    /**
     * Used only for JwtProcessor instances; no other processor built here receives it.
     */
    private final @NotNull ClientSettings jwtParser;

    @Inject
    public SessionProvider(final @NotNull ClientSettings jwtParser) {
        this.jwtParser = jwtParser;
    }

    public @NotNull List<VariableProcessor> createProcessors(final @NotNull List<PreprocessorEntity> entities) {
        // The list is immutable and keeps the entity order, which is the order in which process
        // later runs the processors. An empty entity list yields an empty processor list.
        final ImmutableList.Builder<VariableProcessor> processors = ImmutableList.builder();
        for (final PreprocessorEntity entity : entities) {
            processors.add(createProcessor(entity));
        }
        return processors.build();
    }

    private @NotNull VariableProcessor createProcessor(final @NotNull PreprocessorEntity entity) {
        if (entity instanceof PlainPreprocessorEntity) {
            return new PlainProcessor<>((PlainPreprocessorEntity) entity);
        } else if (entity instanceof RegexPreprocessorEntity) {
            final RegexPreprocessorEntity regex = (RegexPreprocessorEntity) entity;
            // The pattern is compiled once, so an invalid expression throws PatternSyntaxException
            // while the processors are being built, not for each context.
            return new RegexExtractor(Pattern.compile(regex.getPattern()), regex.getGroup(), ImmutableList.copyOf(regex.getVariables()));
        } else if (entity instanceof X509PreprocessorEntity) {
            return new X509Processor((X509PreprocessorEntity) entity);
        } else if (entity instanceof ConcatenationPreprocessorEntity) {
            final ConcatenationPreprocessorEntity concat = (ConcatenationPreprocessorEntity) entity;
            // Target and enclosing are set first, then each source variable is added in the
            // entity's order before build.
            final ConcatProcessor.Builder builder = ConcatProcessor.builder().setToVariable(concat.to()).setValueEnclosing(concat.getEnclosing());
            concat.from().forEach(builder::addVariable);
            return builder.build();
        } else if (entity instanceof SplitPreprocessorEntity) {
            final SplitPreprocessorEntity split = (SplitPreprocessorEntity) entity;
            final SplitProcessor.Builder<?> builder = SplitProcessor.builder().setFromVariable(split.from()).setValueDisclosing(split.getDisclosing());
            split.to().forEach(builder::addVariable);
            return builder.build();
        } else if (entity instanceof JwtPreprocessorEntity) {
            return new JwtProcessor<>((JwtPreprocessorEntity) entity, jwtParser);
        } else if (entity instanceof LoggingPreprocessorEntity) {
            return new LoggingProcessor<>((LoggingPreprocessorEntity) entity);
        } else if (entity instanceof LetterCasePreprocessorEntity) {
            return new LetterCaseProcessor<>((LetterCasePreprocessorEntity) entity);
        }
        // An entity type without a branch here fails the whole createProcessors call.
        throw new IllegalArgumentException("Unsupported preprocessor " + entity.getClass().getSimpleName());
    }

    /**
     * Each preprocessor starts when the one before it has completed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends EntityLookup> @NotNull CompletableFuture<T> process(final @NotNull List<VariableProcessor> processors, final @NotNull T context) {
        // Starting from an already completed future makes an empty list return the context
        // unchanged. Each thenCompose waits for the previous processor, and a step that completes
        // exceptionally skips all later processors and fails the returned future.
        CompletableFuture<T> result = CompletableFuture.completedFuture(context);
        for (final VariableProcessor processor : processors) {
            // The cast is unchecked because processVariables is called on the raw
            // VariableProcessor type. It holds only if each processor completes with the same kind
            // of context it was given.
            result = result.thenCompose(c -> (CompletableFuture<T>) processor.processVariables(c));
        }
        return result;
    }
}
