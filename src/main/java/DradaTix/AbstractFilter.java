package DradaTix;

/** A constraint on a value; as a segment field it also carries the field's name, description and lengths. */
public abstract class AbstractFilter {
  String name = "";
  String description = "";
  int minLength;
  boolean nullable = true;

  public abstract int getType();

  public abstract int getMaxLength();

  public boolean isNullable() { return nullable; }
  public int getMinLength() { return minLength; }
  public String getDescription() { return description; }
  /** A field holds a single value. */
  public boolean isComposite() { return false; }

  public boolean isEquivalentTo(AbstractFilter filter) {
    return getType() == filter.getType() && nullable == filter.nullable && minLength == filter.minLength;
  }
}
