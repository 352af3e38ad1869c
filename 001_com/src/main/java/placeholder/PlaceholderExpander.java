package placeholder;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverses ClaimConverter: reads the values enclosed in prefix and postfix, in order. With "{{"
 * and "}}", "{{a}}{{}}{{b}}" gives ["a", "", "b"] and "" gives []. Text outside the enclosures is
 * skipped; a value whose postfix is missing ends the list.
 */
public class PlaceholderExpander {

    private static final @NotNull Logger log = LoggerFactory.getLogger(PlaceholderExpander.class);

    private final @NotNull String prefix;
    private final @NotNull String postfix;
    private final @NotNull String name;

    public PlaceholderExpander(final @NotNull String prefix, final @NotNull String postfix, final @NotNull String name) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.name = name;
    }

    public @NotNull ImmutableList<String> resolve(final @NotNull String value) {
        final ImmutableList.Builder<String> values = ImmutableList.builder();
        int index = 0;
        while (true) {
            final int start = value.indexOf(prefix, index);
            if (start < 0) {
                break;
            }
            final int end = value.indexOf(postfix, start + prefix.length());
            if (end < 0) {
                log.debug("Value \"{}\" has a prefix \"{}\" without postfix \"{}\" in {}; the rest is ignored.", value, prefix, postfix, name);
                break;
            }
            values.add(value.substring(start + prefix.length(), end));
            index = end + postfix.length();
        }
        return values.build();
    }
}
