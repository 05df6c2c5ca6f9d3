package DradaTix;

import java.util.Properties;

/** A data feed's extra column data: name=value pairs separated by ';'. */
public class ExtraData extends Properties {
    public ExtraData(String text) {
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
    }
}
