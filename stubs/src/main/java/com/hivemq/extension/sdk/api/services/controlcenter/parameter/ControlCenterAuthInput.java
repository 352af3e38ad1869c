// Stand-in for the broker's extension SDK type: credentials of a control center login.
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ControlCenterAuthInput {

    @NotNull String getUsername();

    @NotNull String getPassword();
}
