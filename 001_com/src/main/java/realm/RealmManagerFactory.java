/*
 * Dagger factory that builds a RealmManager. Each call to get pulls the six dependencies from
 * their providers at that moment and passes them, in constructor order, to newInstance. The static
 * create and newInstance methods let callers either wrap providers or build directly from ready
 * values.
 */
package realm;

import app.sqlrealm.SqlRealmClassLoader;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.io.File;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class RealmManagerFactory implements Factory<RealmManager> {
    // There is one provider for each RealmManager constructor argument, stored in the same order
    // as the constructor takes them.
    private final Provider<SecurityExtensionConfiguration> configurationProvider;

    private final Provider<MetricRegistry> metricRegistryProvider;

    private final Provider<ExecutorService> executorProvider;

    private final Provider<SqlRealmClassLoader> classLoaderProvider;

    private final Provider<RuntimeEntity> runtimeEntityProvider;

    private final Provider<File> extensionHomeProvider;

    public RealmManagerFactory(Provider<SecurityExtensionConfiguration> configurationProvider,
            Provider<MetricRegistry> metricRegistryProvider, Provider<ExecutorService> executorProvider,
            Provider<SqlRealmClassLoader> classLoaderProvider, Provider<RuntimeEntity> runtimeEntityProvider,
            Provider<File> extensionHomeProvider) {
        this.configurationProvider = configurationProvider;
        this.metricRegistryProvider = metricRegistryProvider;
        this.executorProvider = executorProvider;
        this.classLoaderProvider = classLoaderProvider;
        this.runtimeEntityProvider = runtimeEntityProvider;
        this.extensionHomeProvider = extensionHomeProvider;
    }

    // Calls every provider on each invocation. Whether two RealmManager instances share a
    // configuration or an executor therefore depends on how those providers are scoped.
    @Override
    public RealmManager get() {
        return newInstance(configurationProvider.get(),
                metricRegistryProvider.get(),
                executorProvider.get(),
                classLoaderProvider.get(),
                runtimeEntityProvider.get(),
                extensionHomeProvider.get());
    }

    // Static entry point that does the same as the constructor.
    public static RealmManagerFactory create(
            Provider<SecurityExtensionConfiguration> configurationProvider,
            Provider<MetricRegistry> metricRegistryProvider,
            Provider<ExecutorService> executorProvider,
            Provider<SqlRealmClassLoader> classLoaderProvider,
            Provider<RuntimeEntity> runtimeEntityProvider,
            Provider<File> extensionHomeProvider) {
        return new RealmManagerFactory(
                configurationProvider,
                metricRegistryProvider,
                executorProvider,
                classLoaderProvider,
                runtimeEntityProvider,
                extensionHomeProvider
        );
    }

    // Builds directly from ready values without using any provider. The argument order must match
    // the RealmManager constructor exactly.
    public static RealmManager newInstance(SecurityExtensionConfiguration configuration,
            MetricRegistry metricRegistry, ExecutorService executor, SqlRealmClassLoader classLoader, RuntimeEntity runtimeEntity,
            File extensionHome) {
        return new RealmManager(configuration, metricRegistry, executor, classLoader, runtimeEntity, extensionHome);
    }
}
