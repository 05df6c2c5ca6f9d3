/*
 * Moves a file with Files.move and turns any IOException into a DriverException. One such case is
 * a target that already exists, since no replace option is passed.
 */
package DradaTix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class FileUtils {
  private FileUtils() { }

  static void move(File src, File dst) {
    try {
      Files.move(src.toPath(), dst.toPath());
    } catch (IOException e) {
      throw new DriverException(e);
    }
  }
}
