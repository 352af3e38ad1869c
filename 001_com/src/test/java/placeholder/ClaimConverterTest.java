/*
 * Checks that ClaimConverter joins values into {{value}} entries and that PlaceholderExpander
 * reads them back.
 */
package placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClaimConverterTest {

    private final ClaimConverter converter = new ClaimConverter("{{", "}}", "test");
    private final PlaceholderExpander expander = new PlaceholderExpander("{{", "}}", "test");

    @Test
    void roundTripKeepsOrderAndEmptyValues() {
        final List<String> values = List.of("a", "", "b c");
        final String joined = converter.convert(values);
        assertEquals("{{a}}{{}}{{b c}}", joined);
        // Order and the empty middle value survive the round trip, and spaces inside a value are
        // kept.
        assertEquals(values, expander.resolve(joined));
    }

    @Test
    void missingAndEmptyLists() {
        // A null list gives null, but an empty list gives an empty string.
        assertNull(converter.convert(null));
        assertEquals("", converter.convert(List.of()));
        assertEquals(List.of(), expander.resolve(""));
    }

    @Test
    void expanderSkipsOutsideTextAndStopsAtUnclosedValue() {
        // Text outside the delimiters is skipped, and the unclosed {{c entry is dropped.
        assertEquals(List.of("a", "b"), expander.resolve("x{{a}}y{{b}}{{c"));
    }
}
