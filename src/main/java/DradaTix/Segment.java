package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** An EDI segment: its tag, its elements and the definition naming them. Level 1 holds an unsplit line. */
public class Segment {
  private final String name;
  private final int level;
  private final List<SegmentItem> items = new ArrayList<>();
  private SegmentDefinition definition;
  private int context;

  public Segment(String name, int level) {
    this.name = name;
    this.level = level;
  }

  public String getName() { return name; }
  public int getLevel() { return level; }
  public SegmentDefinition getDefinition() { return definition; }
  public void setDefinition(SegmentDefinition definition) { this.definition = definition; }
  public void setContext(int context) { this.context = context; }
  public int getItemCount() { return items.size(); }
  public SegmentItem getElement(int i) { return items.get(i); }
  public String getValue(int i) { return items.get(i).getValue(); }
  public void addElement(SegmentItem e) { items.add(e); }

  /** Elements up to the last one that holds a value. */
  public int getUsedItemCount() {
    int n = items.size();
    while (n > 0 && items.get(n - 1).getUsedOccurrenceCount() == 0)
      n--;
    return n;
  }

  public void setElementValue(int i, String value) {
    while (items.size() <= i)
      items.add(new SegmentItem());
    items.get(i).setValue(value);
  }
}
