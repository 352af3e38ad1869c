/*
 * Base class for authentication contexts. It keeps the event input, the async handle and a
 * prebuilt map from variable name to variable, and answers name lookups from that map. Subclasses
 * build the map from their variable groups and pass in the same group objects, so a value written
 * through a group is seen through findByName.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.Async;

import app.auth.spi.EntityLookup;
import variables.Variable;

@SuppressWarnings("unchecked")
public abstract class AbstractAuthContext<I, O> implements EntityLookup<I, O> {

    private final @NotNull I input;
    private final @NotNull Async<O> async;

    public final @NotNull ImmutableMap<String, Variable<?>> variables;

    protected AbstractAuthContext(final @NotNull ImmutableMap<String, Variable<?>> variables,
                                  final @NotNull I input,
                                  final @NotNull Async<O> async) {
        this.variables = variables;
        this.input = input;
        this.async = async;
    }

    /**
     * Returns null when no variable was registered under the name. The map is fixed at
     * construction, so the set of names cannot change later.
     */
    @Override
    public @Nullable Variable<?> findByName(@NotNull String name) {
        return variables.get(name);
    }

    public @NotNull I getInput() {
        return input;
    }

    public @NotNull Async<O> getAsync() {
        return async;
    }
}
