/*
 * Supplies the metric registry from ExtensionModule.metricRegistry() and rejects null with
 * NullPointerException. The component caches it once and shares that single registry with the SQL
 * realm class loader, realm manager, client settings, manager registry, access logger, listener
 * provider and authenticator provider.
 */
package security.providers;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class MetricRegistryFactory implements Factory<MetricRegistry> {
    private final ExtensionModule module;

    public MetricRegistryFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public MetricRegistry get() {
        return provideMetricRegistry(module);
    }

    public static MetricRegistryFactory create(ExtensionModule module) {
        return new MetricRegistryFactory(module);
    }

    public static MetricRegistry provideMetricRegistry(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.metricRegistry());
    }
}
