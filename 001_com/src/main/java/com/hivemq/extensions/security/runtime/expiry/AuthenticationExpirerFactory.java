/*
 * Supplies AuthenticationExpirer instances through the Dagger Factory interface from three
 * providers: the client service, the scheduled executor and the runtime settings. Each get or
 * provide call draws fresh values from the providers and constructs a new expirer. Each
 * construction schedules that expirer's first expiry check on the executor, so every instance
 * built here starts its own check loop.
 */
package com.hivemq.extensions.security.runtime.expiry;

import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AuthenticationExpirerFactory implements Factory<AuthenticationExpirer> {
  private final Provider<ClientService> clientServiceProvider;

  private final Provider<ScheduledExecutorService> executorProvider;

  private final Provider<RuntimeEntity> configProvider;

  public AuthenticationExpirerFactory(Provider<ClientService> clientServiceProvider,
      Provider<ScheduledExecutorService> executorProvider, Provider<RuntimeEntity> configProvider) {
    this.clientServiceProvider = clientServiceProvider;
    this.executorProvider = executorProvider;
    this.configProvider = configProvider;
  }

  @Override
  public AuthenticationExpirer get() {
    return provide();
  }

  public AuthenticationExpirer provide() {
    // The providers are queried in constructor order: client service, executor, then runtime
    // settings.
    return newInstance(clientServiceProvider.get(), executorProvider.get(), configProvider.get());
  }

  public static AuthenticationExpirerFactory create(Provider<ClientService> clientServiceProvider,
      Provider<ScheduledExecutorService> executorProvider, Provider<RuntimeEntity> configProvider) {
    return new AuthenticationExpirerFactory(clientServiceProvider, executorProvider, configProvider);
  }

  // Builds the expirer directly from the given values, bypassing the providers; the expirer still
  // schedules its first check.
  public static AuthenticationExpirer newInstance(ClientService clientService,
      ScheduledExecutorService executor, RuntimeEntity config) {
    return new AuthenticationExpirer(clientService, executor, config);
  }
}
