/*
 * Supplies the extension's ExecutorService by delegating to
 * ExtensionModule.extensionExecutorService(). Both get() and the static provider method go through
 * checkNotNullFromProvides, which throws NullPointerException on null. The component caches the
 * result and passes it to the realm manager, the registry and the listener provider.
 */
package security.providers;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

@DaggerGenerated
public final class ExecutorServiceFactory implements Factory<ExecutorService> {
    private final ExtensionModule module;

    public ExecutorServiceFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public ExecutorService get() {
        return provideExecutorService(module);
    }

    public static ExecutorServiceFactory create(ExtensionModule module) {
        return new ExecutorServiceFactory(module);
    }

    public static ExecutorService provideExecutorService(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.extensionExecutorService());
    }
}
