/*
 * String variable whose value is set once in the constructor and reported as constant.
 */
package variables;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ConstantStringVariable extends StringVariable {

    public ConstantStringVariable(@NotNull String name, final @Nullable String value) {
        super(name);
        // Goes to the parent setter, since the override below discards values.
        super.setStringValue(value);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * This also makes the inherited setValue a no-op, because that method delegates to
     * setStringValue.
     */
    @Override
    public void setStringValue(@Nullable String stringValue) {
    }
}
