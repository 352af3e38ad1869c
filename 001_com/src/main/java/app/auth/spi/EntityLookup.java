/*
 * Finds a variable by name; the result may be null when nothing matches.
 */
package app.auth.spi;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import variables.Variable;

public interface EntityLookup<I, O> {

    @Nullable
    Variable findByName(@NotNull String name);
}
