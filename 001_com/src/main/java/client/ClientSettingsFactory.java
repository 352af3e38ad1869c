/*
 * Holds one MetricRegistry provider. On each get() it reads the provider and passes the registry
 * to newInstance, which constructs the parser. create wraps the constructor.
 */
package client;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for ClientSettings. Each get() builds a new parser; the component caches it.
 */
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ClientSettingsFactory implements Factory<ClientSettings> {
    private final Provider<MetricRegistry> metricRegistryProvider;

    // Only stores the provider; it is read on get().
    public ClientSettingsFactory(Provider<MetricRegistry> metricRegistryProvider) {
        this.metricRegistryProvider = metricRegistryProvider;
    }

    @Override
    public ClientSettings get() {
        return newInstance(metricRegistryProvider.get());
    }

    public static ClientSettingsFactory create(Provider<MetricRegistry> metricRegistryProvider) {
        return new ClientSettingsFactory(metricRegistryProvider);
    }

    // Usable without a provider. Constructing ClientSettings registers the JWT parse-failure meter
    // in the registry passed here.
    public static ClientSettings newInstance(MetricRegistry metricRegistry) {
        return new ClientSettings(metricRegistry);
    }
}
