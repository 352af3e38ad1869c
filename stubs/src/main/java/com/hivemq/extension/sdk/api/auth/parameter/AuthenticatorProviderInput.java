// Stand-in for the broker's extension SDK type: input when the broker asks for an authenticator.
package com.hivemq.extension.sdk.api.auth.parameter;

public interface AuthenticatorProviderInput {
}
