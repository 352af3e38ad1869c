// Stand-in for the broker's extension SDK type: authenticates a client from its CONNECT packet.
package com.hivemq.extension.sdk.api.auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;

public interface SimpleAuthenticator extends Authenticator {

    void onConnect(@NotNull SimpleAuthInput input, @NotNull SimpleAuthOutput output);
}
