package DradaTix;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time with Snowflake's text formats; "s" is the sortable form.
 */
public class SnowflakeDateTime {
    private static final String SORTABLE = "yyyy-MM-dd'T'HH:mm:ss";
    private final Date date;

    public SnowflakeDateTime(Date date) {
        this.date = date;
    }

    public static String getDefaultFormat() {
        return SORTABLE;
    }

    public String format(String pattern) {
        return new SimpleDateFormat("s".equals(pattern) ? SORTABLE : pattern).format(date);
    }
}
