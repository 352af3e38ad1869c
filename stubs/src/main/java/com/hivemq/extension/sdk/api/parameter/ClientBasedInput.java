// Stand-in for the broker's extension SDK type: an input that belongs to one connected client.
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;

public interface ClientBasedInput {

    @NotNull ClientInformation getClientInformation();

    @NotNull ConnectionInformation getConnectionInformation();
}
