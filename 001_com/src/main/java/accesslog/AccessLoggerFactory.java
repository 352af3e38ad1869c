/*
 * Dagger factory that builds AccessLogger from a metric registry provider and a file provider,
 * where the file is the constructor's hivemq-home folder. Both create and the constructor only
 * store the providers; values are fetched when get runs.
 */
package accesslog;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessLoggerFactory implements Factory<AccessLogger> {
  private final Provider<MetricRegistry> metricRegistryProvider;

  private final Provider<File> fileProvider;

  public AccessLoggerFactory(Provider<MetricRegistry> metricRegistryProvider,
      Provider<File> fileProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
    this.fileProvider = fileProvider;
  }

  /**
   * Reads both providers and builds a new AccessLogger on every call; this factory caches nothing
   * itself.
   */
  @Override
  public AccessLogger get() {
    return newInstance(metricRegistryProvider.get(), fileProvider.get());
  }

  public static AccessLoggerFactory create(Provider<MetricRegistry> metricRegistryProvider,
      Provider<File> fileProvider) {
    return new AccessLoggerFactory(metricRegistryProvider, fileProvider);
  }

  /**
   * Direct construction path, bypassing the providers, for callers that already hold both values.
   */
  public static AccessLogger newInstance(MetricRegistry metricRegistry,
      File hivemqHome) {
    return new AccessLogger(metricRegistry, hivemqHome);
  }
}
