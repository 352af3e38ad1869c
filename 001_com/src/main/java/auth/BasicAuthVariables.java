/*
 * Groups the writable authentication key and byte secret, plus a third byte variable for an
 * expected secret, and registers variables in a context's name map.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import variables.ByteVariable;
import variables.StringVariable;
import variables.Variable;

public class BasicAuthVariables {

    public final @NotNull StringVariable key = new StringVariable(ESEVariable.AUTHENTICATION_KEY.getName());
    public final @NotNull ByteVariable secret = new ByteVariable(ESEVariable.AUTHENTICATION_BYTE_SECRET.getName());
    /**
     * Not added by putVariables, so findByName can't reach it; code reaches it only through this
     * field.
     */
    public final @NotNull ByteVariable expectedSecret = new ByteVariable("authen-expected-secret");

    /**
     * Adds the key and secret entries and returns the caller's builder.
     */
    public @NotNull ImmutableMap.Builder<String, Variable<?>> putVariables(final @NotNull ImmutableMap.Builder<String, Variable<?>> builder) {
        return builder.put(ESEVariable.AUTHENTICATION_KEY.getName(), key)
                .put(ESEVariable.AUTHENTICATION_BYTE_SECRET.getName(), secret);
    }

}
