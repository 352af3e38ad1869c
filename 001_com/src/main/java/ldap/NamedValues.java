/*
 * Holds a name with an immutable, ordered list of string values, both fixed at construction.
 */
package ldap;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;

public class NamedValues {

    @NotNull
    private final String name;

    @NotNull
    private final ImmutableList<String> values;

    public NamedValues(final @NotNull String name, final @NotNull ImmutableList<String> values) {
        this.name = name;
        this.values = values;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull ImmutableList<String> getValues() {
        return values;
    }

    /**
     * Equal only when names match and the lists hold the same values in the same order; hashCode
     * uses the same two fields.
     */
    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final NamedValues that = (NamedValues) o;
        return name.equals(that.name) && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, values);
    }
}
