/*
 * Gives access to connect packet variables, including the client ID.
 */
package app.auth.spi;

import auth.ConnectPacketVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ClientAware {

    @NotNull
    ConnectPacketVariables getClientContext();
}
