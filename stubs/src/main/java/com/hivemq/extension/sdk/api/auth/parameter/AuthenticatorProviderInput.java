// Stand-in for the broker's extension SDK type: input when the broker asks for an authenticator.
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;

public interface AuthenticatorProviderInput extends ClientBasedInput {
}
