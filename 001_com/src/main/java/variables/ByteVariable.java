/*
 * Mutable, named holder for a byte array that implements Variable. The value starts null and is
 * replaced as a whole by setValue.
 */
package variables;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Arrays;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class ByteVariable implements Variable<byte[]> {

    private final @NotNull String name;
    private @Nullable byte[] value;

    public ByteVariable(final @NotNull String name) {
        this.name = name;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    // Returns the stored array itself, so changes the caller makes to it show in the variable.
    public @Nullable byte[] getValueBytes() {
        return value;
    }

    // Keeps the caller's array reference without copying it.
    @Override
    public void setValue(@Nullable byte[] value) {
        this.value = value;
    }

    // Arrays.toString prints "null" when the value is null.
    @Override
    public @NotNull String toString() {
        return "ByteVariable{" +
                "name='" + name + '\'' +
                ", value=" + Arrays.toString(value) +
                '}';
    }

    @Override
    public @Nullable byte[] getValue() {
        return getValueBytes();
    }
}
