/*
 * Byte variable whose value is fixed at construction and reported as constant.
 */
package variables;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ConstantByteVariable extends ByteVariable {
    public ConstantByteVariable(@NotNull String name, final @Nullable byte[] value) {
        super(name);
        // Calls the parent setter directly, because this class's own setValue ignores writes.
        super.setValue(value);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Writes are silently dropped, keeping the value set in the constructor.
     */
    @Override
    public void setValue(@Nullable byte[] value) {
    }
}
