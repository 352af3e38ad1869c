// Stand-in for the broker's extension SDK type: the CONNECT packet a client sent.
package com.hivemq.extension.sdk.api.packets.connect;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface ConnectPacket {

    @NotNull String getClientId();

    @NotNull Optional<String> getUserName();

    @NotNull Optional<ByteBuffer> getPassword();

    @NotNull Optional<String> getAuthenticationMethod();

    @NotNull Optional<ByteBuffer> getAuthenticationData();
}
