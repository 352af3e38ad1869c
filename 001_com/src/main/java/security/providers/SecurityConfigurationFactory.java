/*
 * Supplies the extension configuration: get() resolves the ConfigurationLoader provider and passes
 * the loader to ConfigModule, which calls loadConfiguration(). A null configuration throws
 * NullPointerException.
 */
package security.providers;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import security.config.ConfigurationLoader;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class SecurityConfigurationFactory implements Factory<SecurityExtensionConfiguration> {
    private final Provider<ConfigurationLoader> configurationLoaderProvider;

    public SecurityConfigurationFactory(Provider<ConfigurationLoader> configurationLoaderProvider) {
        this.configurationLoaderProvider = configurationLoaderProvider;
    }

    @Override
    public SecurityExtensionConfiguration get() {
        // This factory caches nothing, so each get() loads the configuration again. The component
        // wraps it in DoubleCheck, so one loaded configuration is reused by the runtime entity,
        // the realm manager and securityModule().
        return provideSecurityConfiguration(configurationLoaderProvider.get());
    }

    public static SecurityConfigurationFactory create(Provider<ConfigurationLoader> configurationLoaderProvider) {
        return new SecurityConfigurationFactory(configurationLoaderProvider);
    }

    public static SecurityExtensionConfiguration provideSecurityConfiguration(
            ConfigurationLoader configLoader) {
        return Preconditions.checkNotNullFromProvides(ConfigModule.provideSecurityConfiguration(configLoader));
    }
}
