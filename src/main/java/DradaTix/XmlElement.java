package DradaTix;

import java.util.Vector;

/** An XML element with a text value; its children are the vector's items. */
public class XmlElement extends Vector<Object> {
  protected boolean dirty;
  private final String name;
  private String value;

  public XmlElement(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /** Sets the value of the child element of that name, adding it if missing. */
  public void setChild(String name, String value) throws DriverException {
    dirty = true;
    for (Object o : this)
      if (o instanceof XmlElement && ((XmlElement) o).name.equals(name)) {
        ((XmlElement) o).value = value;
        return;
      }
    add(new XmlElement(name, value));
  }

  public void writeElement(StringBuffer buf) {
    buf.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    if (size() > 0)
      buf.append("\r\n");
    writeContent(buf);
    buf.append("</").append(name).append(">\r\n");
  }

  public void writeContent(StringBuffer buf) {
    for (Object o : this)
      if (o instanceof XmlElement) ((XmlElement) o).writeElement(buf); else buf.append(o);
  }
}
