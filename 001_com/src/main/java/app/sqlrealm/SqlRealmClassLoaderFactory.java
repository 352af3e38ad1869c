/*
 * Dagger factory for SqlRealmClassLoader. It keeps one provider for each constructor argument. On
 * get() it reads each provider and passes the values to newInstance in the constructor's order:
 * parent, extension home, metric registry, runtime settings.
 */
package app.sqlrealm;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SqlRealmClassLoaderFactory implements Factory<SqlRealmClassLoader> {
  private final Provider<ClassLoader> parentProvider;

  private final Provider<File> extensionHomeProvider;

  private final Provider<MetricRegistry> metricRegistryProvider;

  private final Provider<RuntimeEntity> runtimeEntityProvider;

  // Only stores the four providers and calls none of them. Building this factory therefore creates
  // neither the class loader nor any of its dependencies; that happens on get().
  public SqlRealmClassLoaderFactory(Provider<ClassLoader> parentProvider,
      Provider<File> extensionHomeProvider,
      Provider<MetricRegistry> metricRegistryProvider, Provider<RuntimeEntity> runtimeEntityProvider) {
    this.parentProvider = parentProvider;
    this.extensionHomeProvider = extensionHomeProvider;
    this.metricRegistryProvider = metricRegistryProvider;
    this.runtimeEntityProvider = runtimeEntityProvider;
  }

  @Override
  public SqlRealmClassLoader get() {
    // Providers are read on every get(), so each instance sees the current bindings.
    return newInstance(parentProvider.get(), extensionHomeProvider.get(), metricRegistryProvider.get(), runtimeEntityProvider.get());
  }

  // Static route to the constructor, taking the same four providers in the same order.
  public static SqlRealmClassLoaderFactory create(
      Provider<ClassLoader> parentProvider,
      Provider<File> extensionHomeProvider, Provider<MetricRegistry> metricRegistryProvider,
      Provider<RuntimeEntity> runtimeEntityProvider) {
    return new SqlRealmClassLoaderFactory(parentProvider, extensionHomeProvider, metricRegistryProvider, runtimeEntityProvider);
  }

  public static SqlRealmClassLoader newInstance(ClassLoader parent, File extensionHome,
      MetricRegistry metricRegistry, RuntimeEntity runtimeEntity) {
    // Lets callers construct the class loader directly, without providers.
    return new SqlRealmClassLoader(parent, extensionHome, metricRegistry, runtimeEntity);
  }
}
