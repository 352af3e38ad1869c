package placeholder;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The prefix and postfix that enclose each value of a multi-valued x509 field.
 */
public class Enclosing {

    private final @NotNull String prefix;
    private final @NotNull String postfix;

    public Enclosing(final @NotNull String prefix, final @NotNull String postfix) {
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public @NotNull String getPrefix() {
        return prefix;
    }

    public @NotNull String getPostfix() {
        return postfix;
    }
}
