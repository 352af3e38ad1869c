/*
 * Dagger factory for ListenerProvider. It holds one provider for each of the four constructor
 * arguments. On each get() it calls them all and constructs a new ListenerProvider in the order
 * executor, access logger, runtime settings, metric registry.
 */
package authentication;

import accesslog.AccessLogger;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@DaggerGenerated
public final class ListenerProviderFactory implements Factory<ListenerProvider> {
  private final Provider<ExecutorService> executorProvider;

  private final Provider<AccessLogger> accessLoggerProvider;

  private final Provider<RuntimeEntity> runtimeEntityProvider;

  private final Provider<MetricRegistry> metricRegistryProvider;

  /**
   * Stores the providers without calling them, so no executor or registry is requested until
   * get().
   */
  public ListenerProviderFactory(Provider<ExecutorService> executorProvider,
      Provider<AccessLogger> accessLoggerProvider, Provider<RuntimeEntity> runtimeEntityProvider,
      Provider<MetricRegistry> metricRegistryProvider) {
    this.executorProvider = executorProvider;
    this.accessLoggerProvider = accessLoggerProvider;
    this.runtimeEntityProvider = runtimeEntityProvider;
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public ListenerProvider get() {
    // get() keeps no instance; each call constructs a new ListenerProvider from the current
    // provider values.
    return new ListenerProvider(executorProvider.get(), accessLoggerProvider.get(), runtimeEntityProvider.get(),
        metricRegistryProvider.get());
  }

  /**
   * Equivalent to the constructor with the same four providers in the same order.
   */
  public static ListenerProviderFactory create(Provider<ExecutorService> executorProvider,
      Provider<AccessLogger> accessLoggerProvider, Provider<RuntimeEntity> runtimeEntityProvider,
      Provider<MetricRegistry> metricRegistryProvider) {
    return new ListenerProviderFactory(executorProvider, accessLoggerProvider, runtimeEntityProvider,
        metricRegistryProvider);
  }
}
