/*
 * Declares two singleton bindings chained together: the extension configuration comes from
 * ConfigurationLoader.loadConfiguration(), and the runtime entity is read from that configuration.
 * Because both are singletons, the runtime entity is taken from the one configuration object that
 * each component loads.
 */
package security.providers;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import security.config.ConfigurationLoader;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public interface ConfigModule {

    @Singleton
    @NotNull
    @Provides
    static SecurityExtensionConfiguration provideSecurityConfiguration(@NotNull final ConfigurationLoader configLoader) {
        return configLoader.loadConfiguration();
    }

    @Singleton
    @NotNull
    @Provides
    static RuntimeEntity provideRuntimeEntity(@NotNull final SecurityExtensionConfiguration configuration) {
        return configuration.getRuntimeEntity();
    }
}
