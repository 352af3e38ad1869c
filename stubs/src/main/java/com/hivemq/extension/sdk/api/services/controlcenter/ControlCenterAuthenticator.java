// Stand-in for the broker's extension SDK type: checks a control center login by username and password.
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthOutput;

public interface ControlCenterAuthenticator {

    void onLogin(@NotNull ControlCenterAuthInput input, @NotNull ControlCenterAuthOutput output);
}
