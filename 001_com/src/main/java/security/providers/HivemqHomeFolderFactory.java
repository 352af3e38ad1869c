/*
 * Supplies the HiveMQ home folder that ExtensionModule resolved in its constructor, through
 * hivemqHomeFolderProvided(). A null value fails with NullPointerException. In the component the
 * folder is cached and used only by the access logger.
 */
package security.providers;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

@DaggerGenerated
public final class HivemqHomeFolderFactory implements Factory<File> {
    private final ExtensionModule module;

    public HivemqHomeFolderFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public File get() {
        return provideHivemqHomeFolder(module);
    }

    public static HivemqHomeFolderFactory create(ExtensionModule module) {
        return new HivemqHomeFolderFactory(module);
    }

    public static File provideHivemqHomeFolder(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.hivemqHomeFolderProvided());
    }
}
