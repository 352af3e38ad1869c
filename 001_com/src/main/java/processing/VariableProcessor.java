package processing;

import app.auth.spi.EntityLookup;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * One preprocessor step: reads and writes variables of the context, found by name, and completes
 * with the same context.
 */
public interface VariableProcessor<T extends EntityLookup> {

    @NotNull CompletableFuture<T> processVariables(@NotNull T context);
}
