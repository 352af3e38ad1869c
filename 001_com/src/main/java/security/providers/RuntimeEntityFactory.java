/*
 * Supplies the RuntimeEntity by resolving the configuration provider and reading the entity from
 * that configuration through ConfigModule. A null entity throws NullPointerException.
 */
package security.providers;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class RuntimeEntityFactory implements Factory<RuntimeEntity> {
    private final Provider<SecurityExtensionConfiguration> configurationProvider;

    public RuntimeEntityFactory(Provider<SecurityExtensionConfiguration> configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Override
    public RuntimeEntity get() {
        // Without memoization, each call would resolve the configuration again. In the component,
        // both this factory and the configuration provider are wrapped in DoubleCheck, so the
        // entity is read once from the single loaded configuration.
        return provideRuntimeEntity(configurationProvider.get());
    }

    public static RuntimeEntityFactory create(
            Provider<SecurityExtensionConfiguration> configurationProvider) {
        return new RuntimeEntityFactory(configurationProvider);
    }

    public static RuntimeEntity provideRuntimeEntity(SecurityExtensionConfiguration configuration) {
        return Preconditions.checkNotNullFromProvides(ConfigModule.provideRuntimeEntity(configuration));
    }
}
