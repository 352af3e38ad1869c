/*
 * Supplies the extension home folder that ExtensionModule captured at construction, through
 * extensionHomeFolderProvided(). A null folder is rejected with NullPointerException. The
 * component caches the folder and hands it to the configuration loader, the SQL realm class loader
 * and the realm manager.
 */
package security.providers;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

@DaggerGenerated
public final class ExtensionHomeFolderFactory implements Factory<File> {
    private final ExtensionModule module;

    public ExtensionHomeFolderFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public File get() {
        return provideExtensionHomeFolder(module);
    }

    public static ExtensionHomeFolderFactory create(ExtensionModule module) {
        return new ExtensionHomeFolderFactory(module);
    }

    public static File provideExtensionHomeFolder(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.extensionHomeFolderProvided());
    }
}
