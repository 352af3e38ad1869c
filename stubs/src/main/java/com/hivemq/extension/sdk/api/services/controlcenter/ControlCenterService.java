// Stand-in for the broker's extension SDK type: the broker's control center service.
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ControlCenterService {

    /** Control center logins with username and password go to this authenticator. */
    void setAuthenticator(@NotNull ControlCenterAuthenticator authenticator);

    /** Control center logins that redirect the user go to this authenticator. */
    void setEnhancedAuthenticator(@NotNull ControlCenterEnhancedAuthenticator authenticator);
}
