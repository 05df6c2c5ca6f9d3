package DradaTix;

/** Reads name=value pairs separated by semicolons (values may be quoted). */
class KeyValueParser {
    private final String[] items;
    private int next;

    KeyValueParser(String text) {
        items = text.split(";(?=(?:[^\"']|\"[^\"]*\"|'[^']*')*$)");
    }

    /** The next pair, or null at the end. */
    KeyValuePair next() {
        while (next < items.length) {
            String item = items[next++];
            int eq = item.indexOf('=');
            if (eq > 0)
                return new KeyValuePair(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replaceAll("^([\"'])(.*)\\1$", "$2"));
        }
        return null;
    }
}
