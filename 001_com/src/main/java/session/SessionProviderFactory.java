package session;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class SessionProviderFactory implements Factory<SessionProvider> {
  @Override
  public SessionProvider get() {
    return new SessionProvider();
  }

  public static SessionProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  private static final class InstanceHolder {
    private static final SessionProviderFactory INSTANCE = new SessionProviderFactory();
  }
}
