// Stand-in for the broker's extension SDK type: identity of a connected client.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ClientInformation {

    @NotNull String getClientId();
}
