// Stand-in for the broker's extension SDK type: facts about a client's network connection.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.net.InetAddress;
import java.util.Optional;

public interface ConnectionInformation {

    /** Present when the connection came through a proxy. */
    @NotNull Optional<ProxyInformation> getProxyInformation();

    @NotNull Optional<InetAddress> getInetAddress();

    @NotNull ConnectionAttributeStore getConnectionAttributeStore();
}
