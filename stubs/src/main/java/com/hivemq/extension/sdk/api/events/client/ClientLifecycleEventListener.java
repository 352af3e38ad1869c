// Stand-in for the broker's extension SDK type: receives lifecycle events of one client.
package com.hivemq.extension.sdk.api.events.client;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;

public interface ClientLifecycleEventListener {

    void onDisconnect(@NotNull DisconnectEventInput input);
}
