/*
 * Supplies a ClassLoader by delegating to ExtensionModule.isolatedClassLoader(). Both get() and
 * the static provideClassLoader take that path, and checkNotNullFromProvides throws
 * NullPointerException if the module returns null. Each create() call builds a new factory around
 * the given module.
 */
package security.providers;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ClassLoaderFactory implements Factory<ClassLoader> {
    private final ExtensionModule module;

    public ClassLoaderFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public ClassLoader get() {
        return provideClassLoader(module);
    }

    public static ClassLoaderFactory create(ExtensionModule module) {
        return new ClassLoaderFactory(module);
    }

    public static ClassLoader provideClassLoader(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.isolatedClassLoader());
    }
}
