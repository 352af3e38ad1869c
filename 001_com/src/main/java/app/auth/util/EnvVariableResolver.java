/*
 * Replaces every ${ENV:NAME} placeholder in a string with the value of NAME, looked up first as a
 * system property and then as an environment variable. Any placeholder without a value aborts the
 * whole call.
 */
package app.auth.util;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvVariableResolver {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(EnvVariableResolver.class);

    @VisibleForTesting
    @Nullable String lookupVariable(@NotNull final String variable) {
        // A system property shadows an environment variable of the same name.
        final var property = System.getProperty(variable);
        if (property != null) {
            return property;
        }

        return System.getenv(variable);
    }


    @NotNull
    public String resolvePlaceholders(@NotNull final String str) {
        final var resultString = new StringBuffer();
        // The non-greedy group ends at the first closing brace, so ${ENV:DIR}/x with DIR=/opt
        // yields /opt/x.
        final var pattern = Pattern.compile("\\$\\{ENV:(.*?)}");
        final var matcher = pattern.matcher(str);
        while (matcher.find()) {
            if (matcher.groupCount() < 1) {
                logger.warn("Found unexpected environment variable placeholder in config.xml");
                matcher.appendReplacement(resultString, "");
                continue;
            }

            final var variable = matcher.group(1);
            final var result = this.lookupVariable(variable);
            if (result == null) {
                logger.error("Environment Variable {} for Enterprise Security Extension config is not set.", variable);
                // Fails the entire resolution rather than leaving the placeholder in place.
                throw new NullPointerException("Missing value for environment variable: " + variable);
            } else {
                // Escaping keeps a value like a$1 literal; otherwise appendReplacement would read
                // $1 as a group reference.
                matcher.appendReplacement(resultString, escapeReplacement(result));
            }
        }
        matcher.appendTail(resultString);
        return resultString.toString();
    }

    @NotNull
    private String escapeReplacement(@NotNull final String str) {
        return str
                .replace("\\", "\\\\")
                .replace("$", "\\$");
    }
}
