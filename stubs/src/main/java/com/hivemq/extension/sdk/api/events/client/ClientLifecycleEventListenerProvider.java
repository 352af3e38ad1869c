// Stand-in for the broker's extension SDK type: gives the broker a lifecycle listener for a client.
package com.hivemq.extension.sdk.api.events.client;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;

public interface ClientLifecycleEventListenerProvider {

    @Nullable ClientLifecycleEventListener getClientLifecycleEventListener(@NotNull ClientBasedInput input);
}
