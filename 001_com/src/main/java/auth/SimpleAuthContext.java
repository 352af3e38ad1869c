/*
 * Builds the context for MQTT simple authentication from the CONNECT packet in the input. create
 * converts the packet into variables, adds writable secret and authorization groups, and puts all
 * of them into one immutable name map. The three group objects are also kept, so callers can reach
 * them by type through getClientContext, getSecretSource and getClaimTarget. Packet values are
 * read once, at creation.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;

import app.auth.spi.ClaimTarget;
import app.auth.spi.ClientAware;
import app.auth.spi.SecretSource;
import variables.Variable;

public class SimpleAuthContext extends AbstractAuthContext<SimpleAuthInput, SimpleAuthOutput> implements SecretSource, ClaimTarget, ClientAware {

    private final @NotNull ConnectPacketVariables connectPacketVariables;
    private final @NotNull BasicAuthVariables basicAuthVariables;
    private final @NotNull AuthorizationVariables authorizationVariables;

    /**
     * Private, so the map and the group fields always come from the same create call.
     */
    private SimpleAuthContext(final @NotNull ImmutableMap<String, Variable<?>> variables,
                              final @NotNull SimpleAuthInput input,
                              final @NotNull Async<SimpleAuthOutput> async,
                              final @NotNull ConnectPacketVariables connectPacketVariables,
                              final @NotNull BasicAuthVariables basicAuthVariables,
                              final @NotNull AuthorizationVariables authorizationVariables) {
        super(variables, input, async);

        this.connectPacketVariables = connectPacketVariables;
        this.basicAuthVariables = basicAuthVariables;
        this.authorizationVariables = authorizationVariables;

    }

    public static @NotNull SimpleAuthContext create(final @NotNull SimpleAuthInput input,
                                                    final @NotNull Async<SimpleAuthOutput> async) {
        final ConnectPacketVariables connectPacketVariables = new ConnectPacketVariables(input.getConnectPacket());
        final BasicAuthVariables basicAuthVariables = new BasicAuthVariables();
        final AuthorizationVariables authorizationVariables = new AuthorizationVariables();

        // The packet group's variables go into the builder first. The other groups add to the same
        // builder, and build fails on any repeated name.
        final ImmutableMap.Builder<String, Variable<?>> builder = connectPacketVariables.putVariables(ImmutableMap.builder());
        basicAuthVariables.putVariables(builder);
        authorizationVariables.putVariables(builder);

        final ImmutableMap<String, Variable<?>> variables = builder.build();

        return new SimpleAuthContext(variables, input, async, connectPacketVariables, basicAuthVariables, authorizationVariables);
    }


    /**
     * Gives access to the packet constants and to the writable general-purpose slots.
     */
    @Override
    public @NotNull ConnectPacketVariables getClientContext() {
        return this.connectPacketVariables;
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
