package DradaTix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/** Writes JSON piece by piece over Jackson's generator; takeOutput hands over what was written so far. */
public class StructuredWriter {
  /**
   * Lets generator calls that throw IOException run inside lambdas.
   */
  private interface Step { void run() throws IOException; }

  private final StringWriter out = new StringWriter();
  private JsonGenerator generator;

  public StructuredWriter() {
    // The generator must exist before any other call, so it is made here.
    startDocument();
  }

  /**
   * Rethrows IOException unchecked, so callers need no throws clause.
   */
  private void run(Step s) {
    try {
      s.run();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Calling this again replaces the generator but keeps writing into the same buffer.
   */
  public void startDocument() { run(() -> generator = new JsonFactory().createGenerator(out)); }
  public void startObject() { run(() -> generator.writeStartObject()); }
  public void endObject() { run(() -> generator.writeEndObject()); }
  public void startArray() { run(() -> generator.writeStartArray()); }
  public void endArray() { run(() -> generator.writeEndArray()); }
  public void writeName(String name) { run(() -> generator.writeFieldName(name)); }

  /** kind 5 writes null, any other kind the string. */
  public void writeProperty(String name, String value, int kind) {
    run(() -> {
      if (kind == 5) generator.writeNullField(name); else generator.writeStringField(name, value);
    });
  }

  public String takeOutput(boolean clear) {
    // The generator buffers, so it is flushed first; otherwise recent output may be missing from
    // the StringWriter.
    run(() -> generator.flush());
    String s = out.toString();
    // Clearing empties the buffer only. The generator keeps its state, so later output continues
    // any structure still open.
    if (clear)
      out.getBuffer().setLength(0);
    return s;
  }
}
