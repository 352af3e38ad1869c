package placeholder;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a list of values into one string: each value enclosed in prefix and postfix, joined with
 * nothing between them. With "{{" and "}}", ["a", "b"] gives "{{a}}{{b}}". PlaceholderExpander
 * reverses it.
 */
public class ClaimConverter {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClaimConverter.class);

    private final @NotNull String prefix;
    private final @NotNull String postfix;
    private final @NotNull String name;

    public ClaimConverter(final @NotNull String prefix, final @NotNull String postfix, final @NotNull String name) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.name = name;
    }

    /**
     * A null list gives null and an empty list gives "".
     */
    public @Nullable String convert(final @Nullable List<String> values) {
        if (values == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        for (final String value : values) {
            if (!postfix.isEmpty() && value.contains(postfix)) {
                log.debug("Value \"{}\" contains the postfix \"{}\" of {}, so it cannot be split back.", value, postfix, name);
            }
            builder.append(prefix).append(value).append(postfix);
        }
        return builder.toString();
    }
}
