// Stand-in for the broker's extension SDK type: static access to the broker's enterprise services.
// The broker stand-in installs the real object by assigning the public static field before it
// starts an extension; the accessor returns the field as it is.
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

public final class EnterpriseServices {

    public static ControlCenterService controlCenterService;

    private EnterpriseServices() {
    }

    public static @NotNull ControlCenterService controlCenterService() {
        return controlCenterService;
    }
}
