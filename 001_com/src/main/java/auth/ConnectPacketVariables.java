/*
 * Turns one MQTT CONNECT packet into named variables. Five read-only variables are copied from the
 * packet when the object is built, and twelve writable general-purpose slots, six for bytes and
 * six for strings, start empty. putVariables then registers all seventeen in a context's name map,
 * where lookups and topic substitution find them. Absent optional packet fields become variables
 * whose value is null, not missing entries.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.nio.ByteBuffer;
import java.util.function.Function;

import variables.ByteVariable;
import variables.ConstantByteVariable;
import variables.ConstantStringVariable;
import variables.StringVariable;
import variables.Variable;

public class ConnectPacketVariables {

    /**
     * Fixed at construction, and their setters ignore writes, so these reflect the packet as it
     * was received.
     */
    public final @NotNull ConstantStringVariable clientId;
    public final @NotNull ConstantStringVariable username;
    public final @NotNull ConstantByteVariable password;
    public final @NotNull ConstantStringVariable authenticationMethod;
    public final @NotNull ConstantByteVariable authenticationData;

    /**
     * Writable byte slots whose values start null, for other code to fill during authentication.
     */
    public final @NotNull ByteVariable gpByte1 = new ByteVariable(ESEVariable.GP_BYTE_1.getName());
    public final @NotNull ByteVariable gpByte2 = new ByteVariable(ESEVariable.GP_BYTE_2.getName());
    public final @NotNull ByteVariable gpByte3 = new ByteVariable(ESEVariable.GP_BYTE_3.getName());
    public final @NotNull ByteVariable gpByte4 = new ByteVariable(ESEVariable.GP_BYTE_4.getName());
    public final @NotNull ByteVariable gpByte5 = new ByteVariable(ESEVariable.GP_BYTE_5.getName());
    public final @NotNull ByteVariable gpByte6 = new ByteVariable(ESEVariable.GP_BYTE_6.getName());

    /**
     * Writable string slots, null until set. Because they are StringVariables, their values can be
     * substituted into topic placeholders.
     */
    public final @NotNull StringVariable gpString1 = new StringVariable(ESEVariable.GP_STRING_1.getName());
    public final @NotNull StringVariable gpString2 = new StringVariable(ESEVariable.GP_STRING_2.getName());
    public final @NotNull StringVariable gpString3 = new StringVariable(ESEVariable.GP_STRING_3.getName());
    public final @NotNull StringVariable gpString4 = new StringVariable(ESEVariable.GP_STRING_4.getName());
    public final @NotNull StringVariable gpString5 = new StringVariable(ESEVariable.GP_STRING_5.getName());
    public final @NotNull StringVariable gpString6 = new StringVariable(ESEVariable.GP_STRING_6.getName());

    /**
     * Shared constant whose value is null. putVariables here does not register it, so it is
     * reachable only through this field.
     */
    public static final @NotNull ConstantStringVariable nullVariable = new ConstantStringVariable("null", null);

    /**
     * Copies the bytes between the buffer's position and its limit into a new array and moves the
     * position up to the limit. For a buffer with position 2 and limit 10, it returns 8 bytes and
     * leaves the position at 10.
     */
    public static final @NotNull Function<ByteBuffer, byte[]> byteBufferToBytes = (ByteBuffer b) -> {
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    };

    public ConnectPacketVariables(final @NotNull ConnectPacket connectPacket) {
        // The client id is taken as is. The other fields are Optionals and become null when
        // absent.
        clientId = new ConstantStringVariable(ESEVariable.MQTT_CLIENTID.getName(), connectPacket.getClientId());

        username = new ConstantStringVariable(ESEVariable.MQTT_USERNAME.getName(),
                connectPacket.getUserName().orElse(null)
                );

        // The password buffer is copied into an array before it is stored, so the variable holds
        // bytes, not the buffer.
        password = new ConstantByteVariable(ESEVariable.MQTT_PASSWORD.getName(),
                connectPacket.getPassword().map(byteBufferToBytes).orElse(null)
        );

        authenticationMethod = new ConstantStringVariable(ESEVariable.MQTT_AUTHENTICATION_METHOD.getName(),
                connectPacket.getAuthenticationMethod().orElse(null));

        authenticationData = new ConstantByteVariable(ESEVariable.MQTT_AUTHENTICATION_DATA.getName(),
                connectPacket.getAuthenticationData().map(byteBufferToBytes).orElse(null)
        );

    }


    /**
     * Adds all 17 variables under the names they were created with and returns the caller's
     * builder; nullVariable is not included.
     */
    public @NotNull ImmutableMap.Builder<String, Variable<?>> putVariables(final @NotNull ImmutableMap.Builder<String, Variable<?>> builder) {
        return builder.put(ESEVariable.MQTT_CLIENTID.getName(), clientId)
                .put(ESEVariable.MQTT_PASSWORD.getName(), password)
                .put(ESEVariable.MQTT_USERNAME.getName(), username)
                .put(ESEVariable.MQTT_AUTHENTICATION_METHOD.getName(), authenticationMethod)
                .put(ESEVariable.MQTT_AUTHENTICATION_DATA.getName(), authenticationData)
                .put(ESEVariable.GP_BYTE_1.getName(), gpByte1)
                .put(ESEVariable.GP_BYTE_2.getName(), gpByte2)
                .put(ESEVariable.GP_BYTE_3.getName(), gpByte3)
                .put(ESEVariable.GP_BYTE_4.getName(), gpByte4)
                .put(ESEVariable.GP_BYTE_5.getName(), gpByte5)
                .put(ESEVariable.GP_BYTE_6.getName(), gpByte6)
                .put(ESEVariable.GP_STRING_1.getName(), gpString1)
                .put(ESEVariable.GP_STRING_2.getName(), gpString2)
                .put(ESEVariable.GP_STRING_3.getName(), gpString3)
                .put(ESEVariable.GP_STRING_4.getName(), gpString4)
                .put(ESEVariable.GP_STRING_5.getName(), gpString5)
                .put(ESEVariable.GP_STRING_6.getName(), gpString6)
        ;
    }
}
