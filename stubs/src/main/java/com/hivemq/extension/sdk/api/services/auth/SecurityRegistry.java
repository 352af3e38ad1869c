// Stand-in for the broker's extension SDK type: where an extension registers its authenticator provider.
package com.hivemq.extension.sdk.api.services.auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;

public interface SecurityRegistry {

    void setAuthenticatorProvider(@NotNull AuthenticatorProvider provider);
}
