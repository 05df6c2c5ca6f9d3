package DradaTix;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Records items and settings. An added item is first offered through forwardFlags (the handler
 * may skip it), then reported: a text through forwardMessage, a record through forwardStatus.
 * evaluate reads ("Name") or sets ("Name=value") a field; reading an unknown one is an error
 * unless in lenient mode.
 */
public abstract class BaseRecorder {
  public boolean lenientMode;
  private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private int count;

  protected BaseRecorder(Object recorder, Object enlisted) { }

  public abstract void reset();
  public abstract void forwardStatus(int progress, String event, String label);
  public abstract void forwardMessage(int id, String message);
  public abstract void forwardFlags(String name, boolean[] data);

  protected void resetState() {
    settings.clear();
    count = 0;
  }

  public void setValidate(boolean value) { settings.put("Validate", String.valueOf(value)); }
  public void setErrorMask(int value) { settings.put("ErrorMask", String.valueOf(value)); }
  public void setControlMessage(String value) { settings.put("ControlMessage", value); }
  public void setLength(int value) { settings.put("Length", String.valueOf(value)); }
  public void setEmbeddedMessageId(int value) { settings.put("EmbeddedMessageId", String.valueOf(value)); }
  public void setSection(String value) { settings.put("Section", value); }

  /** The settings as header lines. */
  public String getTransferredHeaders() {
    return settings.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue() + "\r\n").collect(Collectors.joining());
  }

  public void add(RecordedItem item) throws DriverException {
    boolean[] skip = {false};
    forwardFlags(item.property == null ? "Text" : item.property, skip);
    if (skip[0])
      return;
    if (item.property == null)
      forwardMessage(count++, item.value);
    else
      forwardStatus(item.column, item.property, item.value);
  }

  public String evaluate(String expression) throws DriverException {
    int eq = expression.indexOf('=');
    return resolveField(eq < 0 ? new Field(expression.trim(), null) : new Field(expression.substring(0, eq).trim(), expression.substring(eq + 1)));
  }

  protected String resolveField(Field field) throws DriverException {
    if (!field.isRequested()) {
      settings.put(field.name, field.getValue());
      return "";
    }
    String v = settings.get(field.name);
    if (v == null && !lenientMode)
      throw new DriverException("Unknown field: " + field.name + ".");
    return v == null ? "" : v;
  }
}
