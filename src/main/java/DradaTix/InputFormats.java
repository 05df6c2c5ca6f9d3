/*
 * Holds the session's three input format strings. Each stays null until its setter runs, and none
 * is checked or converted here.
 */
package DradaTix;

/** The session's DATE, TIME and TIMESTAMP input formats, as Java patterns. */
public class InputFormats implements CachedParameter {
    private String dateFormat, timeFormat, timestampFormat;

    public String getDateFormat() { return dateFormat; }

    public void setDateFormat(String format) { dateFormat = format; }

    public String getTimeFormat() { return timeFormat; }

    public void setTimeFormat(String format) { timeFormat = format; }

    public String getTimestampFormat() { return timestampFormat; }

    public void setTimestampFormat(String format) { timestampFormat = format; }
}
