/*
 * Supplies a ScheduledExecutorService through ExtensionModule.scheduledExecutorService(), which
 * calls the same SDK accessor as the plain executor binding. Null is rejected with
 * NullPointerException. The component caches the result and gives it only to the authentication
 * expirer.
 */
package security.providers;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

@DaggerGenerated
public final class ScheduledExecutorFactory implements Factory<ScheduledExecutorService> {
    private final ExtensionModule module;

    public ScheduledExecutorFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public ScheduledExecutorService get() {
        return provideScheduledExecutor(module);
    }

    public static ScheduledExecutorFactory create(ExtensionModule module) {
        return new ScheduledExecutorFactory(module);
    }

    public static ScheduledExecutorService provideScheduledExecutor(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.scheduledExecutorService());
    }
}
