/*
 * Returns an absolute path unchanged, otherwise resolves it against the extension home, e.g.
 * "certs/ts.jks" under /ext becomes "/ext/certs/ts.jks".
 */
package app.sqlrealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.file.Path;

public class PathResolver {

    static @NotNull String resolvePath(@NotNull final String path, @NotNull final Path extensionHome){

        final Path p = Path.of(path);
        if(p.isAbsolute()){
            return path;
        } else {
            return extensionHome.resolve(path).toString();
        }

    }
}
