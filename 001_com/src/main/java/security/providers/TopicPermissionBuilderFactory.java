/*
 * Supplies a TopicPermissionBuilder from ExtensionModule.topicPermissionBuilder(), which calls
 * Builders.topicPermission() each time. The component does not cache this factory, so each get()
 * yields a fresh builder, and null is rejected with NullPointerException. Its only consumer is the
 * topic permission creator.
 */
package security.providers;

import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class TopicPermissionBuilderFactory implements Factory<TopicPermissionBuilder> {
    private final ExtensionModule module;

    public TopicPermissionBuilderFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public TopicPermissionBuilder get() {
        return provideTopicPermissionBuilder(module);
    }

    public static TopicPermissionBuilderFactory create(ExtensionModule module) {
        return new TopicPermissionBuilderFactory(module);
    }

    public static TopicPermissionBuilder provideTopicPermissionBuilder(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.topicPermissionBuilder());
    }
}
