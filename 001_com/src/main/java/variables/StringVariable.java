/*
 * Mutable, named holder for a string value. It implements the raw Variable type, so its generic
 * getValue and setValue work on Object and forward to the typed string accessors.
 */
package variables;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class StringVariable implements Variable {

    private final @NotNull String name;
    private @Nullable String value;

    public StringVariable(final @NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Null until a value is set.
     */
    public @Nullable String getStringValue() {
        return value;
    }

    public void setStringValue(final @Nullable String stringValue) {
        this.value = stringValue;
    }

    @Override
    public @NotNull String toString() {
        return "StringVariable{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Casts to String: null is accepted, and any non-String value throws ClassCastException.
     * Routing through setStringValue lets a subclass intercept both setters with one override.
     */
    @Override
    public void setValue(@Nullable Object value) {
        setStringValue((String) value);
    }

    @Override
    public @Nullable Object getValue() {
        // Returns the same value as getStringValue, typed as Object.
        return getStringValue();
    }
}
