package DradaTix;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/** Path check and the extended attributes of a FileInfo. */
final class ConfigUtils {
    private ConfigUtils() {
    }

    /** True when the path names an existing directory. */
    public static boolean isValidPath(String path) {
        try {
            return Files.isDirectory(Paths.get(path));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public static String getExtras(FileInfo info) {
        return info.extras;
    }

    public static void setExtras(FileInfo info, String extras) {
        info.extras = extras;
    }
}
