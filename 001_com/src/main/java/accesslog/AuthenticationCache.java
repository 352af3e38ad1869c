package accesslog;

import com.codahale.metrics.Meter;
import com.google.common.cache.Cache;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A Guava cache whose lookups feed a meter: a hit marks one event, a miss marks none, so the
 * meter's rate is the rate of hits.
 */
public class AuthenticationCache<K, V> {

    private final @NotNull Cache<K, V> cache;
    private final @NotNull Meter hitMeter;

    public AuthenticationCache(final @NotNull Cache<K, V> cache, final @NotNull Meter hitMeter) {
        this.cache = cache;
        this.hitMeter = hitMeter;
    }

    /**
     * Returns null on a miss.
     */
    public @Nullable V get(final @NotNull K key) {
        final V value = cache.getIfPresent(key);
        hitMeter.mark(value != null ? 1 : 0);
        return value;
    }

    public void put(final @NotNull K key, final @NotNull V value) {
        cache.put(key, value);
    }
}
