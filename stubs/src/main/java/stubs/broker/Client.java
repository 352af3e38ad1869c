// The broker stand-in (a stand-in for the host broker): one connecting client as the broker hands it to an
// extension. The same object is the input of the authenticator provider, of the authentication and of the
// disconnect event, and it is the client's information, CONNECT packet and connection (listener name, address,
// no proxy, attribute store, optional client certificate).
package stubs.broker;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionAttributeStore;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.ProxyInformation;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class Client implements AuthenticatorProviderInput, SimpleAuthInput, DisconnectEventInput,
        ClientInformation, ConnectPacket, ConnectionInformation, ConnectionAttributeStore {

    private final @NotNull String listener;
    private final @NotNull String clientId;
    private final @Nullable String username;
    private final byte @Nullable [] password;
    private final @Nullable X509Certificate certificate;
    private final @NotNull Map<String, ByteBuffer> attributes = new ConcurrentHashMap<>();

    Client(final @NotNull String listener, final @NotNull String clientId, final @Nullable String username,
           final @Nullable String password, final @Nullable X509Certificate certificate) {
        this.listener = listener;
        this.clientId = clientId;
        this.username = username;
        this.password = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        this.certificate = certificate;
    }

    @Override
    public @NotNull ClientInformation getClientInformation() {
        return this;
    }

    @Override
    public @NotNull ConnectionInformation getConnectionInformation() {
        return this;
    }

    @Override
    public @NotNull ConnectPacket getConnectPacket() {
        return this;
    }

    @Override
    public @NotNull String getClientId() {
        return clientId;
    }

    @Override
    public @NotNull Optional<String> getUserName() {
        return Optional.ofNullable(username);
    }

    @Override
    public @NotNull Optional<ByteBuffer> getPassword() {
        // A fresh read-only view each time, so a reader's position never leaks to the next one.
        return Optional.ofNullable(password).map(bytes -> ByteBuffer.wrap(bytes).asReadOnlyBuffer());
    }

    @Override
    public @NotNull Optional<String> getAuthenticationMethod() {
        return Optional.empty();
    }

    @Override
    public @NotNull Optional<ByteBuffer> getAuthenticationData() {
        // Always empty here, unlike the broker, which passes on the authentication data an MQTT 5
        // client sends in CONNECT.
        return Optional.empty();
    }

    @Override
    public @NotNull Optional<ProxyInformation> getProxyInformation() {
        return Optional.empty();
    }

    @Override
    public @NotNull Optional<InetAddress> getInetAddress() {
        // Every client here has the loopback address, unlike the broker, which gives the address
        // the client connected from.
        return Optional.of(InetAddress.getLoopbackAddress());
    }

    @Override
    public @NotNull ConnectionAttributeStore getConnectionAttributeStore() {
        return this;
    }

    @Override
    public @NotNull String getListenerName() {
        return listener;
    }

    @Override
    public @NotNull Optional<X509Certificate> getClientCertificate() {
        return Optional.ofNullable(certificate);
    }

    @Override
    public void put(final @NotNull String key, final @NotNull ByteBuffer value) {
        attributes.put(key, value);
    }

    @Override
    public @NotNull Optional<ByteBuffer> remove(final @NotNull String key) {
        return Optional.ofNullable(attributes.remove(key));
    }
}
