package DradaTix;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/** The MySQL character sets a client may ask for, by collation id. */
enum MySqlCharset {
    UTF8("utf8", "UTF-8", "33,83,192-215"), UTF8MB4("utf8mb4", "UTF-8", "45,46,224-247,255"),
    LATIN1("latin1", "windows-1252", "5,8,15,31,47,48,49,94"), ASCII("ascii", "US-ASCII", "11,65"),
    BINARY("binary", "ISO-8859-1", "63");

    public static final MySqlCharset DEFAULT = UTF8;

    private final String name;
    private final String javaEncoding;
    private final String ids;

    MySqlCharset(String name, String javaEncoding, String ids) {
        this.name = name;
        this.javaEncoding = javaEncoding;
        this.ids = ids;
    }

    /** The character set of a collation id, or null when unknown. */
    public static MySqlCharset forId(int id) {
        for (MySqlCharset cs : values())
            for (String range : cs.ids.split(",")) {
                String[] r = range.split("-");
                if (id >= Integer.parseInt(r[0]) && id <= Integer.parseInt(r[r.length - 1]))
                    return cs;
            }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getJavaEncoding() {
        return javaEncoding;
    }

    /** Text that doesn't decode is replaced, not refused. */
    public CodingErrorAction getEncodingOptions() {
        return CodingErrorAction.REPLACE;
    }

    Charset charset() {
        return Charset.forName(javaEncoding);
    }
}
