package DradaTix;

import java.util.ArrayList;

/** The fields of a segment, in order; its name is also its description. */
public class SegmentDefinition extends ArrayList<ValueFilter> {
  /**
   * An id that was never set makes read register the definition under "".
   */
  private String id = "";
  private String name = "";

  public void setId(String id) { this.id = id; }
  public void setName(String name) { this.name = name; }
  public String getDescription() { return name; }

  /**
   * Fields keep the order they were added in; a required field is not nullable.
   */
  public void addField(String name, int type, int minLength, int maxLength, boolean required, String description) {
    ValueFilter f = new ValueFilter();
    f.name = name;
    f.description = description;
    f.minLength = minLength;
    f.nullable = !required;
    f.setMaxLength(maxLength);
    add(f);
  }

  /** Makes this definition known to the parse under its id. */
  public void read(ParseContext context) {
    // The id is the key; the name plays no part.
    context.put(id, this);
  }
}
