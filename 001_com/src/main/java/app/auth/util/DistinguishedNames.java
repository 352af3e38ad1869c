package app.auth.util;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DistinguishedNames {

    /**
     * Generate a distinguished name (DN) from a set of selectors.
     * <p>
     * This method takes several objects and transforms them into @{@link DN} format.
     * This method can process:
     * <ul>
     *     <li>@{@link String}s in DN notation, e. g. <code>cn=a, dc=b, dc=com</code></li>
     *     <li>@{@link RDN}s</li>
     *     <li>@{@link Collection}s of the above elements</li>
     * </ul>
     * <p>
     * The method will throw an @IllegalArgumentException in case an invalid element is encountered.
     *
     * @param selectors Collection of selectors to construct the DN.
     * @return A DN object constructed from all given selectors.
     */
    @NotNull
    public static DN toDistinguishedName(@NotNull final Object... selectors) {
        // No selectors at all give an empty DN.
        final var builder = ImmutableList.<RDN>builder();

        // Selector order is kept, so the first selector supplies the leftmost RDN. For example,
        // ("cn=a", "dc=com") gives cn=a,dc=com.
        for (Object selector : selectors) {
            if (selector instanceof Collection) {
               // Each collection element goes through toRdnList, so a collection or array nested
               // inside a collection is rejected.
               builder.addAll(((Collection<?>) selector).stream()
                        .flatMap(s -> toRdnList(s).stream())
                        .collect(Collectors.toList()));
            } else if (selector instanceof String[]) {
                for (var s : (String[]) selector) {
                    builder.addAll(toRdnList(s));
                }
            } else if (selector instanceof RDN[]) {
                for (var s : (RDN[]) selector) {
                    builder.add(s);
                }

            } else {
               // A null selector also lands here and ends in IllegalArgumentException.
               builder.addAll(toRdnList(selector));
            }
        }

        return new DN(builder.build());
    }

    @NotNull
    private static List<RDN> toRdnList(@NotNull final Object selector) {
        try {
            // RDN and DN values pass through unchanged; a String is parsed as a DN and gives its RDNs.
            if (selector instanceof RDN) {
                return Collections.singletonList((RDN) selector);

            } else if (selector instanceof DN) {
                return Arrays.asList(((DN) selector).getRDNs());

            } else if (selector instanceof String) {
                return Arrays.asList(new DN((String) selector).getRDNs());

            }
        } catch (Exception e) {
            // Parse failures are rethrown unchecked, with the original exception kept as the
            // cause.
            throw new RuntimeException(e);
        }

        // Reached for any unsupported type, including null.
        throw new IllegalArgumentException();
    }
}
