// Stand-in for the broker's extension SDK type: where an extension registers for broker events.
package com.hivemq.extension.sdk.api.events;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

public interface EventRegistry {

    void setClientLifecycleEventListener(@NotNull ClientLifecycleEventListenerProvider provider);
}
