package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a segment, or a component of one. An element may repeat: setOccurrence picks
 * the occurrence that the value and component calls read.
 */
public class SegmentItem {
  String name;
  private String value = "";
  private ValueFilter definition;
  private boolean lenient;
  private int occurrence;
  final List<SegmentItem> components = new ArrayList<>();
  /** The occurrences after the first (which is this item). */
  final List<SegmentItem> occurrences = new ArrayList<>();

  /**
   * Occurrence 0 is this item; occurrence n is occurrences[n - 1]. An index beyond the count fails
   * on get.
   */
  private SegmentItem at() {
    return occurrence == 0 ? this : occurrences.get(occurrence - 1);
  }

  private boolean isEmpty() {
    // Recursive: an item counts as empty only if it and all of its nested components have no
    // value.
    return value.isEmpty() && components.stream().allMatch(SegmentItem::isEmpty);
  }

  /** Names this item (unless named) and its components after it: C040 → C04001, C04002 ... */
  void name(String n) {
    if (name == null)
      name = n;
    // Components of every occurrence get the same names, so component k is named alike in each
    // repeat.
    List<SegmentItem> all = new ArrayList<>(occurrences);
    all.add(this);
    for (SegmentItem o : all)
      for (int k = 0; k < o.components.size(); k++)
        o.components.get(k).name(name + EdiFormat.twoDigits(k + 1));
  }

  public String getName() { return name; }
  public ValueFilter getDefinition() { return definition; }
  public void setSpec(ValueFilter spec) { definition = spec; }
  public void setLenient(boolean lenient) { this.lenient = lenient; }
  public void setOccurrence(int index) { occurrence = index; }
  public int getOccurrenceCount() { return occurrences.size() + 1; }
  public boolean isComposite() { return !at().components.isEmpty(); }
  public int getComponentCount() { return at().components.size(); }
  public SegmentItem getComponent(int i) { return at().components.get(i); }
  public void setValue(String value) { at().value = value; }

  public int getUsedOccurrenceCount() {
    int n = getOccurrenceCount();
    // Trailing empty occurrences are not counted: with three occurrences and the last two empty
    // this gives 1, and 0 when all are empty.
    while (n > 0 && (n == 1 ? this : occurrences.get(n - 2)).isEmpty())
      n--;
    return n;
  }

  public int getUsedComponentCount() {
    List<SegmentItem> c = at().components;
    int n = c.size();
    // Only trailing empty components are dropped; an empty one between filled ones still counts.
    while (n > 0 && c.get(n - 1).isEmpty())
      n--;
    return n;
  }

  /** The value; unless lenient, one that its definition's code list doesn't allow is an error. */
  public String getValue() {
    String v = at().value;
    // An empty value is never checked, and neither is one read while lenient or with no
    // definition.
    if (!lenient && definition != null && !v.isEmpty() && !definition.matches(v))
      throw new DriverException("The value '" + v + "' is not allowed in " + name + ".");
    return v;
  }
}
