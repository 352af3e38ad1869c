// Stand-in for the broker's extension SDK type: decision of a CONNECT authentication.
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;

import java.time.Duration;
import java.util.List;

public interface SimpleAuthOutput {

    /**
     * Pauses the CONNECT until resume; when the timeout elapses first, the fallback applies with
     * the given reason code and reason string.
     */
    @NotNull Async<SimpleAuthOutput> async(@NotNull Duration timeout, @NotNull TimeoutFallback fallback,
                                           @NotNull ConnackReasonCode reasonCode, @NotNull String reasonString);

    void failAuthentication(@NotNull ConnackReasonCode reasonCode, @NotNull String reasonString);

    void authenticateSuccessfully();

    /** The topic permissions the client gets; modifiable. */
    @NotNull List<TopicPermission> getDefaultPermissions();
}
