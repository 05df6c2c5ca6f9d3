package DradaTix;

import java.util.LinkedHashMap;

/** A script item: its attributes by name. */
public class XmlItem extends LinkedHashMap<String, String> {
}
