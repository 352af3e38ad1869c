// Stand-in for the broker's extension SDK type: the broker's control center service.
package com.hivemq.extension.sdk.api.services.controlcenter;

public interface ControlCenterService {
}
