package DradaTix;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A record read from an XML fragment: load parses the text, tells its layout (format 1 nests
 * values one level deeper than format 0) and has the subclass read its values by XPath.
 */
public abstract class XmlRecord {
  protected boolean modified;
  private Document document;
  private int format;

  /**
   * Key and root are not kept.
   */
  protected XmlRecord(Object key, String root) { }

  protected abstract void parse() throws DriverException;

  public void load(String xml) throws DriverException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      // Format 1 when any element sits three levels deep: <r><a><v>1</v></a></r> gives 1,
      // <r><a>1</a></r> gives 0.
      format = (Double) XPathFactory.newInstance().newXPath().evaluate("count(/*/*/*)", document, XPathConstants.NUMBER) > 0 ? 1 : 0;
    } catch (Exception e) {
      // Every parse or setup failure surfaces as 3008 with the underlying message.
      throw new DriverException(e, 3008, "Invalid XML: " + e.getMessage());
    }
    // Outside the try, so errors from parse pass through unwrapped.
    parse();
  }

  public int getFormat() { return format; }

  protected void readValue(TextBuffer target, String path, boolean required) throws DriverException {
    Node n;
    try {
      // Only the first matching node is read.
      n = (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
    } catch (XPathExpressionException e) {
      throw new DriverException(e, 3008, e.getMessage());
    }
    // Text is trimmed. A missing optional value leaves the target unchanged.
    if (n != null)
      target.setText(n.getTextContent().trim());
    else if (required)
      throw new DriverException(3008, "Missing " + path + ".");
  }

  protected void setValue(TextBuffer target, String value) throws DriverException {
    target.setText(value);
    // Unlike readValue, this marks the record changed until resetModified clears it.
    modified = true;
  }

  protected void resetModified() { modified = false; }
}
