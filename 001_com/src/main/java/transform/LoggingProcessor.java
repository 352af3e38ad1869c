package transform;

import app.auth.spi.EntityLookup;

import processing.VariableProcessor;

import variables.Variable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the message at INFO to the named logger, each ${name} replaced by that variable's value
 * (bytes as Base64, null as "null"). Unknown names stay as written; values are not substituted
 * again, so a client cannot pull other variables into the line.
 */
public class LoggingProcessor<T extends EntityLookup> implements VariableProcessor<T> {

    private final @NotNull Logger logger;
    private final @NotNull String message;

    public LoggingProcessor(final @NotNull LoggingPreprocessorEntity entity) {
        this.logger = LoggerFactory.getLogger(entity.getName());
        this.message = entity.getMessage();
    }

    @Override
    public @NotNull CompletableFuture<T> processVariables(final @NotNull T context) {
        if (logger.isInfoEnabled()) {
            final StringSubstitutor substitutor = new StringSubstitutor(name -> {
                final Variable<?> variable = context.findByName(name);
                if (variable == null) {
                    return null;
                }
                final Object value = variable.getValue();
                return value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
            });
            substitutor.setDisableSubstitutionInValues(true);
            logger.info(substitutor.replace(message));
        }
        return CompletableFuture.completedFuture(context);
    }
}
