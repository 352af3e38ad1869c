/*
 * Rewrites each listed string variable of an auth context in place, replacing its value with one
 * capture group of a regex match found in that value. Variables are handled in list order and
 * share a single Matcher, which is reset for each value. The returned future is already complete.
 */
package regex;

import app.auth.spi.EntityLookup;

import auth.SimpleAuthContext;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import processing.VariableProcessor;

import variables.StringVariable;

public class RegexExtractor implements VariableProcessor {
    private static final @NotNull Logger log = LoggerFactory.getLogger(RegexExtractor.class);
    private final @NotNull Pattern pattern;
    private final int groupIndex;
    private final @NotNull ImmutableList<ESEVariable> variables;

    /**
     * A groupIndex of 0 selects the whole match; higher values select numbered capture groups.
     */
    public RegexExtractor(final @NotNull Pattern pattern, final int groupIndex, final @NotNull ImmutableList<ESEVariable> variables){
        this.pattern = pattern;
        this.groupIndex = groupIndex;
        this.variables = variables;
    }

    public @NotNull CompletableFuture<SimpleAuthContext> extract(final @NotNull SimpleAuthContext context) {
        Matcher matcher = null;
        for (final ESEVariable variable : variables) {
            // Each variable must exist in the context as a StringVariable. The assert guards this
            // only when assertions are enabled.
            final StringVariable stringVariable = (StringVariable) context.findByName(variable.getName());
            assert stringVariable != null;
            final String toMatch = stringVariable.getStringValue();
            if (toMatch == null) {
                log.debug("Tried to perform regex matching on ESEVariable ${{}} which contained null value, this does not influence the state of ESEVariables.", variable.getName());
                continue;
            }
            // One matcher is created on the first non-null value and reset for each later value
            // instead of being rebuilt.
            if (matcher == null) {
                matcher = pattern.matcher(toMatch);
            } else {
                matcher.reset(toMatch);
            }
            // find searches for the pattern anywhere in the value, not as a full match. Example:
            // pattern user-(\w+) with group 1 turns id:user-42 into 42.
            if (!matcher.find()) {
                log.debug("Provided pattern \"{}\" did not match value \"{}\" of ESEVariable ${{}}. Variable ${{}} will be set to \"\" (empty string).", pattern.toString(), toMatch, variable.getName(), variable.getName());
                stringVariable.setStringValue("");
                continue;
            }
            // Asking for group 2 of a pattern that has one group lands here and sets the empty
            // string, instead of letting group throw an exception.
            if (matcher.groupCount() < groupIndex) {
                log.debug("Provided pattern \"{}\" did not match value \"{}\" of ESEVariable ${{}} in the required group count {}. Variable ${{}} will be set to \"\" (empty string).", pattern.toString(), toMatch, variable.getName(), groupIndex, variable.getName());
                stringVariable.setStringValue("");
                continue;
            }
            stringVariable.setStringValue(matcher.group(groupIndex));
        }
        return CompletableFuture.completedFuture(context);
    }

    @Override
    public @NotNull CompletableFuture processVariables(@NotNull EntityLookup lookup) {
        // Any lookup that is not a SimpleAuthContext fails with a ClassCastException.
        return extract((SimpleAuthContext) lookup);
    }
}
