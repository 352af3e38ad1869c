// Stand-in for the broker's extension SDK type: facts about a client's network connection.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Optional;

public interface ConnectionInformation {

    /** Present when the connection came through a proxy. */
    @NotNull Optional<ProxyInformation> getProxyInformation();

    @NotNull Optional<InetAddress> getInetAddress();

    @NotNull ConnectionAttributeStore getConnectionAttributeStore();

    /** The name of the listener the client connected on. */
    @NotNull String getListenerName();

    /** Present when the client showed a certificate on a TLS listener. */
    @NotNull Optional<X509Certificate> getClientCertificate();
}
