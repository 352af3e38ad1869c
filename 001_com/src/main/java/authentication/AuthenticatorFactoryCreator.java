/*
 * Dagger factory for AuthenticatorFactory. It keeps one provider for each constructor argument. On
 * each get() it calls all four and passes their values in the order manager registry, permission
 * provider, session provider, listener provider. get() keeps no instance of its own; each call
 * constructs a new AuthenticatorFactory.
 */
package authentication;

import app.auth.manager.AuthenticationManagerRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

import permission.TopicPermissionProvider;
import session.SessionProvider;

@DaggerGenerated
public final class AuthenticatorFactoryCreator implements Factory<AuthenticatorFactory> {
  private final Provider<AuthenticationManagerRegistry> managerRegistryProvider;

  private final Provider<TopicPermissionProvider> permissionProviderProvider;

  private final Provider<SessionProvider> sessionProviderProvider;

  private final Provider<ListenerProvider> listenerProviderProvider;

  /**
   * Only stores the providers; none is called until get().
   */
  public AuthenticatorFactoryCreator(Provider<AuthenticationManagerRegistry> managerRegistryProvider,
      Provider<TopicPermissionProvider> permissionProviderProvider,
      Provider<SessionProvider> sessionProviderProvider,
      Provider<ListenerProvider> listenerProviderProvider) {
    this.managerRegistryProvider = managerRegistryProvider;
    this.permissionProviderProvider = permissionProviderProvider;
    this.sessionProviderProvider = sessionProviderProvider;
    this.listenerProviderProvider = listenerProviderProvider;
  }

  @Override
  public AuthenticatorFactory get() {
    // The new factory holds no pipelines yet. createPipelines must be called on it before create
    // or its getters return any authenticator.
    return new AuthenticatorFactory(managerRegistryProvider.get(), permissionProviderProvider.get(),
        sessionProviderProvider.get(), listenerProviderProvider.get());
  }

  public static AuthenticatorFactoryCreator create(
      Provider<AuthenticationManagerRegistry> managerRegistryProvider,
      Provider<TopicPermissionProvider> permissionProviderProvider,
      Provider<SessionProvider> sessionProviderProvider,
      Provider<ListenerProvider> listenerProviderProvider) {
    // Same as calling the constructor with the four providers in the same order.
    return new AuthenticatorFactoryCreator(managerRegistryProvider, permissionProviderProvider,
        sessionProviderProvider, listenerProviderProvider);
  }
}
