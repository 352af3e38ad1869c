/*
 * Builds the context for a Control Center login. It wraps the entered username and password as
 * constant variables and adds writable secret and authorization variables. create fills one map
 * builder from the three groups, builds the immutable name map and hands both the map and the
 * groups to the constructor. As a result, getSecretSource and getClaimTarget return the same
 * objects that findByName finds.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;

import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import variables.Variable;

public class ControlCenterAuthContext extends AbstractAuthContext<ControlCenterAuthInput, ControlCenterAuthOutput> implements SecretSource, ClaimTarget {

    private final @NotNull ControlCenterLoginVariables login;
    private final @NotNull BasicAuthVariables basicAuthVariables;
    private final @NotNull AuthorizationVariables authorizationVariables;

    /**
     * Private, so instances come only from create, which makes the map and the group fields hold
     * the same variable objects.
     */
    private ControlCenterAuthContext(final @NotNull ImmutableMap<String, Variable<?>> variables,
                                     final @NotNull ControlCenterAuthInput input,
                                     final @NotNull Async<ControlCenterAuthOutput> async,
                                     final @NotNull ControlCenterLoginVariables login,
                                     final @NotNull BasicAuthVariables basicAuthVariables,
                                     final @NotNull AuthorizationVariables authorizationVariables) {
        super(variables, input, async);

        this.login = login;
        this.basicAuthVariables = basicAuthVariables;
        this.authorizationVariables = authorizationVariables;

    }

    public static @NotNull ControlCenterAuthContext create(final @NotNull ControlCenterAuthInput input,
                                                           final @NotNull Async<ControlCenterAuthOutput> async) {
        final ControlCenterLoginVariables loginVariables = new ControlCenterLoginVariables(input);
        final BasicAuthVariables basicAuthVariables = new BasicAuthVariables();
        final AuthorizationVariables authorizationVariables = new AuthorizationVariables();

        // The login group's putVariables returns the builder it was given, and that same builder
        // is then passed to the other two groups.
        final ImmutableMap.Builder<String, Variable<?>> builder = loginVariables.putVariables(new ImmutableMap.Builder<>());
        basicAuthVariables.putVariables(builder);
        authorizationVariables.putVariables(builder);

        // build throws if two groups registered the same name, so every group must use distinct
        // variable names.
        final ImmutableMap<String, Variable<?>> variables = builder.build();

        return new ControlCenterAuthContext(variables, input, async, loginVariables, basicAuthVariables, authorizationVariables);
    }


    /**
     * Returns the group whose key and secret are registered in the name map.
     */
    @Override
    public @NotNull BasicAuthVariables getSecretSource() {
        return this.basicAuthVariables;
    }

    @Override
    public @NotNull AuthorizationVariables getClaimTarget() {
        return authorizationVariables;
    }
}
