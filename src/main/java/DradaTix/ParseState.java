package DradaTix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Segment from XML: the root element is the segment, its children the elements, theirs
 * the components. The writer's own tags (value, type, desc, name, with any one-character prefix)
 * are understood: a value tag gives its parent's value, and the prefix found becomes the writer's.
 */
class ParseState {
  private static final Pattern META = Pattern.compile("(.?)(value|type|desc|name)");

  Segment result;
  String value;
  String prefix;
  private ParseState root;
  private ParseState parent;
  private EdiXmlWriter owner;
  private String id;
  private String found;
  private Segment segment;
  private int depth;
  private final SegmentItem item = new SegmentItem();

  public void init(ParseState root, EdiXmlWriter owner) {
    this.root = root;
    this.owner = owner;
  }

  public ParseState enter(String id) {
    ParseState s = new ParseState();
    s.init(root, owner);
    s.parent = this;
    s.id = id;
    s.depth = depth + 1;
    s.item.name = id;
    if (s.depth == 1)
      root.segment = new Segment(id, 2);
    return s;
  }

  public ParseState leave() {
    Matcher m = META.matcher(id);
    if (depth == 1) {
      root.result = root.segment;
      root.prefix = root.found != null ? root.found : owner.valueTag.substring(0, owner.valueTag.length() - 5);
      root.found = null;
    } else if (m.matches()) {
      root.found = m.group(1);
      if (m.group(2).equals("value"))
        parent.value = value;
    } else {
      if (value != null && item.components.isEmpty())
        item.setValue(value);
      if (depth == 2)
        root.segment.addElement(item);
      else
        parent.item.components.add(item);
    }
    return parent;
  }
}
