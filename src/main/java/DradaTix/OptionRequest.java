package DradaTix;

/** A read (no value) or a write of a named option. */
public class OptionRequest {
  final String name;
  private final String value;

  public OptionRequest(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public boolean isNamed(String name) { return this.name.equalsIgnoreCase(name); }
  public boolean isRead() { return value == null; }
  public int getInt() { return Integer.parseInt(value.trim()); }
  public boolean getBoolean() { return StringUtils.toBoolean(value, false); }
}
