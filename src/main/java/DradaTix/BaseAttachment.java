package DradaTix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Attached content, given as bytes or as a file path, with its name, label, mode and disposition. */
public abstract class BaseAttachment {
  public static final byte[] DEFAULT_BYTES = new byte[0];
  protected boolean resolved;
  protected String filePath = "";
  private byte[] data;
  private String fileName = "";
  private String label = "";
  private String disposition = "";
  private int mode;

  protected BaseAttachment() { }

  protected BaseAttachment(boolean writable, AttachmentSource src) { }

  public void setData(byte[] data) { this.data = data; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public void setPath(String path) { filePath = path; }
  public String getPath() { return filePath; }
  public void setLabel(String label) { this.label = label; }
  public void setMode(int mode) { this.mode = mode; }
  public void setDisposition(String disposition) { this.disposition = disposition; }

  /** Writes the bytes to a new temporary file and gives its path; without bytes, the path set. */
  protected String resolvePath() {
    if (data == null)
      return filePath;
    try {
      File f = File.createTempFile("attachment", null);
      Files.write(f.toPath(), data);
      return f.getAbsolutePath();
    } catch (IOException e) {
      throw new DriverException(e);
    }
  }
}
