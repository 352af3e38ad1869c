/*
 * Builds an AuthFileParser for a realm, with a parse timer named after the realm.
 * MetricRegistry.timer returns the already registered timer when that name exists.
 */
package filerealm;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class AuthFileParserFactory {

    public @NotNull AuthFileParser create(final @NotNull FileRealm realm, final @NotNull MetricRegistry metricRegistry) {
        final Timer timer = metricRegistry.timer("com.hivemq.extensions.ese.file.parse.time." + realm.getName());
        return new AuthFileParser(realm, timer);
    }

}
