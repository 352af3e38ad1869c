/*
 * Creates a new SessionProvider on each get call. The ClientSettings is fetched from its provider
 * at that moment, not when the factory is made, and create only wraps the provider.
 */
package session;

import client.ClientSettings;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class SessionProviderFactory implements Factory<SessionProvider> {
  private final Provider<ClientSettings> jwtParserProvider;

  public SessionProviderFactory(Provider<ClientSettings> jwtParserProvider) {
    this.jwtParserProvider = jwtParserProvider;
  }

  @Override
  public SessionProvider get() {
    return new SessionProvider(jwtParserProvider.get());
  }

  public static SessionProviderFactory create(Provider<ClientSettings> jwtParserProvider) {
    return new SessionProviderFactory(jwtParserProvider);
  }
}
