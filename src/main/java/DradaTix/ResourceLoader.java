/*
 * Reads a classpath resource whole into a UTF-8 string, through one shared instance.
 */
package DradaTix;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the text files shipped with the driver. */
final class ResourceLoader {
    private static final ResourceLoader INSTANCE = new ResourceLoader();

    static ResourceLoader getInstance() {
        return INSTANCE;
    }

    String readText(String name) throws IOException {
        // The leading slash makes the name absolute from the classpath root rather than relative
        // to this package.
        try (InputStream in = ResourceLoader.class.getResourceAsStream("/" + name)) {
            // getResourceAsStream returns null for a missing resource, and that becomes
            // FileNotFoundException naming it.
            if (in == null)
                throw new FileNotFoundException(name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
