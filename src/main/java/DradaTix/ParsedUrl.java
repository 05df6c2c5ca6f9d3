/*
 * Parses a URL string with java.net.URI, which throws on bad syntax, and returns its scheme and
 * host; either may be null.
 */
package DradaTix;

import java.net.URI;

/** A URL's parts. */
public class ParsedUrl {
    private final URI uri;

    public ParsedUrl(String url) throws Exception {
        uri = new URI(url);
    }

    public String getScheme() {
        return uri.getScheme();
    }

    /** The host name. */
    public String getAddress() {
        return uri.getHost();
    }
}
