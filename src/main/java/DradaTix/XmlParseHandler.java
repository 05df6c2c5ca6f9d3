package DradaTix;

/** Receives the events of an XmlParser. */
public interface XmlParseHandler {
  void startDocument();
  void endDocument();
  void startElement(String id);
  void endElement(String id);
  void characters(String value);
  void error(int eltId, String value);
  void processingInstruction(String path);
}
