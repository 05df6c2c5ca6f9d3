package DradaTix;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** The state of a script run: where its response goes and its items by name (reserved ones start with '_'). */
public class ReportServerBean {
  public OutputStream output;
  final Map<String, XmlItem> items = new HashMap<>();
  XmlItem root = new XmlItem();
  XmlItem current = root;

  public XmlItem getRootItem() { return root; }
  public XmlItem getCurrentItem() { return current; }
  public XmlItem getItem(String name) { return items.get(name); }
  public XmlItem getReservedItem(String name) { return items.get(name); }
}
