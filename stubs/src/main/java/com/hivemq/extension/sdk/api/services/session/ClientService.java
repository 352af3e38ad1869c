// Stand-in for the broker's extension SDK type: acts on connected clients.
package com.hivemq.extension.sdk.api.services.session;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

public interface ClientService {

    /** Completes with true when the client was connected and is now disconnected. */
    @NotNull CompletableFuture<Boolean> disconnectClient(@NotNull String clientId);
}
