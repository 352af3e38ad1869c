// Stand-in for the broker's extension SDK type: what a proxy reported about the original client.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.net.InetAddress;

public interface ProxyInformation {

    @NotNull InetAddress getSourceAddress();
}
