package monitoring;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Records how long each successful and each failed authentication took, in milliseconds, under
 * timers named after the given name.
 */
public class AuthMetrics {

    private final @NotNull Timer successTimer;
    private final @NotNull Timer failureTimer;

    public AuthMetrics(final @NotNull MetricRegistry registry, final @NotNull String name) {
        this.successTimer = registry.timer("com.hivemq.extensions.ese.authentication.success.time." + name);
        this.failureTimer = registry.timer("com.hivemq.extensions.ese.authentication.failed.time." + name);
    }

    public void recordSuccess(final long millis) {
        successTimer.update(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Records the time, then applies the failure action to the context.
     */
    public <T> void recordFailure(final @NotNull T context, final @NotNull Consumer<T> failAction, final long millis) {
        failureTimer.update(millis, TimeUnit.MILLISECONDS);
        failAction.accept(context);
    }
}
