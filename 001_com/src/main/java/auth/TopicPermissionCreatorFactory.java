/*
 * Dagger factory for TopicPermissionCreator. It holds the permission-builder provider and, on each
 * get, constructs a new creator with that provider through newInstance.
 */
package auth;

import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TopicPermissionCreatorFactory implements Factory<TopicPermissionCreator> {
  private final Provider<TopicPermissionBuilder> permissionBuilderProvider;

  public TopicPermissionCreatorFactory(Provider<TopicPermissionBuilder> permissionBuilderProvider) {
    this.permissionBuilderProvider = permissionBuilderProvider;
  }

  @Override
  public TopicPermissionCreator get() {
    return newInstance(permissionBuilderProvider);
  }

  // Static entry point that only stores the provider in a new factory; no creator is built until
  // get is called.
  public static TopicPermissionCreatorFactory create(
      Provider<TopicPermissionBuilder> permissionBuilderProvider) {
    return new TopicPermissionCreatorFactory(permissionBuilderProvider);
  }

  public static TopicPermissionCreator newInstance(
      Provider<TopicPermissionBuilder> permissionBuilderProvider) {
    return new TopicPermissionCreator(permissionBuilderProvider);
  }
}
