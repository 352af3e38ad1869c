/*
 * Builds the context for an HTTP login callback. Unlike the other contexts, it derives no
 * variables from the input: the map holds only the writable authentication and authorization
 * variables, and the input is kept just for getInput. The secret and claim accessors return the
 * same group objects that back the map.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackOutput;

import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import variables.Variable;

public class LoginHttpCallbackContext extends AbstractAuthContext<LoginHttpCallbackInput, LoginHttpCallbackOutput> implements SecretSource, ClaimTarget {

    private final @NotNull BasicAuthVariables basicAuthVariables;
    private final @NotNull AuthorizationVariables authorizationVariables;

    /**
     * Public, so a caller can supply its own map. findByName and the accessors agree only if that
     * map holds the variables of the groups passed in.
     */
    public LoginHttpCallbackContext(final @NotNull ImmutableMap<String, Variable<?>> variables,
                                    final @NotNull LoginHttpCallbackInput input,
                                    final @NotNull Async<LoginHttpCallbackOutput> async,
                                    final @NotNull BasicAuthVariables basicAuthVariables,
                                    final @NotNull AuthorizationVariables authorizationVariables) {
        super(variables, input, async);
        this.basicAuthVariables = basicAuthVariables;
        this.authorizationVariables = authorizationVariables;
    }


    public static @NotNull LoginHttpCallbackContext create(final @NotNull LoginHttpCallbackInput loginHttpCallbackInput,
                                                           final @NotNull Async<LoginHttpCallbackOutput> async) {

        final BasicAuthVariables basicAuthVariables = new BasicAuthVariables();
        final AuthorizationVariables authorizationVariables = new AuthorizationVariables();

        final ImmutableMap.Builder<String, Variable<?>> builder = new ImmutableMap.Builder<>();
        // The return value is ignored because Guava's builder put changes the builder in place and
        // returns that same builder.
        basicAuthVariables.putVariables(builder);

        authorizationVariables.putVariables(builder);

        final ImmutableMap<String, Variable<?>> variables = builder.build();
        return new LoginHttpCallbackContext(variables, loginHttpCallbackInput, async, basicAuthVariables, authorizationVariables);
    }

    @Override
    public @NotNull BasicAuthVariables getSecretSource() {
        return this.basicAuthVariables;
    }

    @Override
    public @NotNull AuthorizationVariables getClaimTarget() {
        return authorizationVariables;
    }

}
