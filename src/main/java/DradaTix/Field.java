package DradaTix;

/** A field named in a recorder expression: read when no value is given, else set to it. */
public class Field {
  final String name;
  private final String value;

  Field(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public boolean is(String name) { return this.name.equalsIgnoreCase(name); }
  public boolean isRequested() { return value == null; }
  public String getValue() { return value; }
}
