/*
 * Holds two writable string variables, an authorization key and a role key, named from
 * ESEVariable, so a context can expose them by name.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import variables.StringVariable;
import variables.Variable;

public class AuthorizationVariables {


    public final @NotNull StringVariable key = new StringVariable(ESEVariable.AUTHORIZATION_KEY.getName());
    public final @NotNull StringVariable roleKey = new StringVariable(ESEVariable.AUTHORIZATION_ROLE_KEY.getName());

    /**
     * Adds both variables under the names they were created with and returns the caller's builder.
     * If another group adds either name, ImmutableMap build throws.
     */
    public @NotNull ImmutableMap.Builder<String, Variable<?>> putVariables(final @NotNull ImmutableMap.Builder<String, Variable<?>> builder) {
        return builder.put(ESEVariable.AUTHORIZATION_KEY.getName(), key)
                .put(ESEVariable.AUTHORIZATION_ROLE_KEY.getName(), roleKey);
    }

}
