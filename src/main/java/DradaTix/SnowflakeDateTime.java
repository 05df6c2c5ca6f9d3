package DradaTix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time with Snowflake's text formats; "s" is the sortable form.
 */
public class SnowflakeDateTime {
    private static final String SORTABLE = "yyyy-MM-dd'T'HH:mm:ss";
    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    private static final long EPOCH_TICKS = 621355968000000000L;
    private Date date;

    public SnowflakeDateTime(Date date) {
        this.date = date;
    }

    public static SnowflakeDateTime now() {
        return new SnowflakeDateTime(new Date());
    }

    /** Reads an ISO-style date, time, date-time or date-time with offset; local values are in the JVM's zone. */
    public static SnowflakeDateTime parse(String text) {
        String t = text.trim().replace(' ', 'T');
        ZoneId zone = ZoneId.systemDefault();
        try {
            return new SnowflakeDateTime(Date.from(OffsetDateTime.parse(t).toInstant()));
        } catch (DateTimeParseException e) {
            // not with an offset
        }
        try {
            return new SnowflakeDateTime(Date.from(LocalDateTime.parse(t).atZone(zone).toInstant()));
        } catch (DateTimeParseException e) {
            // not a date-time
        }
        if (t.indexOf(':') > 0)
            return new SnowflakeDateTime(Date.from(LocalTime.parse(t).atDate(LocalDate.EPOCH).atZone(zone).toInstant()));
        return new SnowflakeDateTime(Date.from(LocalDate.parse(t).atStartOfDay(zone).toInstant()));
    }

    /** Reads the text with a Java pattern; a trailing "Z" (UTC, as in AWS dates) reads as +0000. */
    public static SnowflakeDateTime parseWithFormat(String text, String pattern) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SnowflakeDateTime(f.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+0000" : text));
    }

    public static String getDefaultFormat() {
        return SORTABLE;
    }

    public void addSeconds(int seconds) {
        date = new Date(date.getTime() + seconds * 1000L);
    }

    public long getTimeMillis() {
        return date.getTime();
    }

    /** The instant in .NET ticks. */
    public long getTicks() {
        return date.getTime() * 10000L + EPOCH_TICKS;
    }

    /** The same instant: a SnowflakeDateTime holds an instant, not a wall-clock time. */
    public SnowflakeDateTime toUtc() {
        return this;
    }

    public Date toDate() {
        return date;
    }

    public String format(String pattern) {
        return new SimpleDateFormat("s".equals(pattern) ? SORTABLE : pattern).format(date);
    }

    /** Formats in UTC, as AWS request dates are. */
    public String formatUtc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Formats with a pattern that may use .NET's fff (milliseconds) and zzz (offset), in GMT or in this machine's zone. */
    public String format(String pattern, boolean gmt) {
        SimpleDateFormat f = new SimpleDateFormat(pattern.replace("fff", "SSS").replace("zzz", "XXX"));
        if (gmt)
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    @Override
    public String toString() {
        return format("s");
    }
}
