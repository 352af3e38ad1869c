/*
 * Dagger factory for TopicPermissionProvider: get pulls a RealmManager from the injected provider
 * on every call and passes it to newInstance, so each get builds a new TopicPermissionProvider.
 */
package permission;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

import realm.RealmManager;

@DaggerGenerated
public final class TopicPermissionProviderFactory implements Factory<TopicPermissionProvider> {
  private final Provider<RealmManager> realmManagerProvider;

  public TopicPermissionProviderFactory(Provider<RealmManager> realmManagerProvider) {
    this.realmManagerProvider = realmManagerProvider;
  }

  @Override
  public TopicPermissionProvider get() {
    // The provider is asked again on each call, so whether providers share one RealmManager
    // depends on how RealmManager is bound.
    return newInstance(realmManagerProvider.get());
  }

  public static TopicPermissionProviderFactory create(Provider<RealmManager> realmManagerProvider) {
    return new TopicPermissionProviderFactory(realmManagerProvider);
  }

  /**
   * Lets callers that already hold a RealmManager build the provider without wrapping it in a
   * Provider.
   */
  public static TopicPermissionProvider newInstance(RealmManager realmManager) {
    return new TopicPermissionProvider(realmManager);
  }
}
