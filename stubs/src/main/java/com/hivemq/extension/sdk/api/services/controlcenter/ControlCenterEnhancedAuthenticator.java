// Stand-in for the broker's extension SDK type: starts a control center login that redirects the user.
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadOutput;

public interface ControlCenterEnhancedAuthenticator {

    void onLoginLoad(@NotNull LoginLoadInput input, @NotNull LoginLoadOutput output);
}
