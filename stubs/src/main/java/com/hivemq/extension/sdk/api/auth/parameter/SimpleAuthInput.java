// Stand-in for the broker's extension SDK type: input of a CONNECT authentication.
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;

public interface SimpleAuthInput extends ClientBasedInput {

    @NotNull ConnectPacket getConnectPacket();
}
