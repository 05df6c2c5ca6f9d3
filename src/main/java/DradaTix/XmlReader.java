package DradaTix;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** An XML document read by XPath: a path is selected, then its nodes are counted or read. */
class XmlReader {
    private Document doc;
    private NodeList selected;

    /** The document is read without namespaces or validation either way. */
    void setLenient(boolean lenient) {
    }

    void loadText(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes loading fail.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Replaces the document; an earlier selection still refers to the old one.
        doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    boolean exists(String path) throws Exception {
        // Leaves the current selection untouched.
        return nodes(path).getLength() > 0;
    }

    void select(String path) throws Exception {
        // Needs a loaded document. count and getText need a select first, since selected starts
        // null.
        selected = nodes(path);
    }

    /** How many nodes the selected path matches. */
    int count() {
        return selected.getLength();
    }

    /** The text of the first node the selected path matches. */
    String getText() {
        // The text of all descendants, untrimmed; null when nothing matches.
        return selected.getLength() == 0 ? null : selected.item(0).getTextContent();
    }

    private NodeList nodes(String path) throws Exception {
        // A path whose result is not a node-set throws.
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODESET);
    }
}
