package DradaTix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/** Writes JSON piece by piece over Jackson's generator; takeOutput hands over what was written so far. */
public class StructuredWriter {
  private interface Step { void run() throws IOException; }

  private final StringWriter out = new StringWriter();
  private JsonGenerator g;

  public StructuredWriter() {
    startDocument();
  }

  private void w(Step s) {
    try {
      s.run();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void startDocument() { w(() -> g = new JsonFactory().createGenerator(out)); }
  public void startObject() { w(() -> g.writeStartObject()); }
  public void endObject() { w(() -> g.writeEndObject()); }
  public void startArray() { w(() -> g.writeStartArray()); }
  public void endArray() { w(() -> g.writeEndArray()); }
  public void writeName(String name) { w(() -> g.writeFieldName(name)); }

  /** kind 5 writes null, any other kind the string. */
  public void writeProperty(String name, String value, int kind) {
    w(() -> {
      if (kind == 5) g.writeNullField(name); else g.writeStringField(name, value);
    });
  }

  public String takeOutput(boolean clear) {
    w(() -> g.flush());
    String s = out.toString();
    if (clear)
      out.getBuffer().setLength(0);
    return s;
  }
}
