package DradaTix;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Feeds an XML text to an XmlParseHandler through the JDK's SAX parser. The text of an element
 * without children is reported just before its end; text between child elements is dropped.
 */
public class XmlParser {
  private final XmlParseHandler handler;
  private boolean namespaceAware;

  /**
   * The context is not kept.
   */
  public XmlParser(XmlParseHandler handler, Object context) {
    this.handler = handler;
  }

  /** SAX never reports the XML declaration, so it is always ignored. */
  public void setIgnoreDeclaration(boolean ignore) { }

  public void setNamespaceAware(boolean value) { namespaceAware = value; }

  public void parse(String xml) {
    StringBuilder text = new StringBuilder();
    // An array so the anonymous handler can change it; it stays true only until a child element
    // starts.
    boolean[] leaf = {false};
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      // Any DOCTYPE makes the parse fail, so no entity declarations are read.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      f.setNamespaceAware(namespaceAware);
      f.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
        @Override public void startDocument() { handler.startDocument(); }
        @Override public void endDocument() { handler.endDocument(); }
        // SAX may split one text into several calls, so the pieces are collected here.
        @Override public void characters(char[] ch, int start, int length) { text.append(ch, start, length); }
        @Override public void processingInstruction(String target, String data) { handler.processingInstruction(target); }

        @Override public void startElement(String uri, String local, String qName, Attributes a) {
          // Text read before a child element starts is dropped here.
          text.setLength(0);
          leaf[0] = true;
          // Without namespace awareness the qualified name, prefix included, is passed on.
          handler.startElement(namespaceAware ? local : qName);
        }

        @Override public void endElement(String uri, String local, String qName) {
          // For <a><b>x</b>y</a>, x is reported before b ends and y is dropped. Empty text is not
          // reported.
          if (leaf[0] && text.length() > 0)
            handler.characters(text.toString());
          text.setLength(0);
          leaf[0] = false;
          handler.endElement(namespaceAware ? local : qName);
        }
      });
    } catch (Exception e) {
      // Any failure, setup included, goes to the handler with 0 instead of being thrown, and
      // parsing stops.
      handler.error(0, e.getMessage());
    }
  }
}
