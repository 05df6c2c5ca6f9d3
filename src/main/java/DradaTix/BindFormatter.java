package DradaTix;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Writes values as text. Dates, times and timestamps are written with the date, time and date-time
 * formats when set (fff = milliseconds, zzz = zone offset), in GMT or in the formatter's zone.
 * The server settings (preferred formats, invalid values, empty date, timestamp scale) are kept for reading values.
 */
public class BindFormatter {
    public static final Factory FACTORY = BindFormatter::new;

    public enum Mode { Client, Server }

    public interface Factory {
        BindFormatter create();
    }

    private boolean useGmtForDates, reportsGmtTime, convertDateTimeToGmt, replaceInvalidDatesWithNull, replaceInvalidValuesWithNull, booleanAsBit;
    private TimeZone timeZone = TimeZone.getDefault();
    private String dateTimeFormat, dateFormat, timeFormat, emptyDateValue;
    private String[] preferredDateFormats;
    private Mode mode = Mode.Client;
    private int defaultTimestampScale;

    /** A zone by id; "Current" is this machine's zone. */
    public static TimeZone parseTimeZone(String id) {
        return "Current".equalsIgnoreCase(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public String format(Object value) {
        if (value instanceof Boolean && booleanAsBit)
            return (Boolean) value ? "1" : "0";
        if (value instanceof java.util.Date) {
            boolean date = value instanceof java.sql.Date;
            String f = date ? dateFormat : value instanceof java.sql.Time ? timeFormat : dateTimeFormat;
            if (f != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(f.replace("fff", "SSS").replace("zzz", "XXX"));
                sdf.setTimeZone((date ? useGmtForDates : reportsGmtTime || convertDateTimeToGmt) ? TimeZone.getTimeZone("GMT") : timeZone);
                return sdf.format(value);
            }
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /** A date or time in the Java pattern. */
    public String format(Object value, String pattern) {
        return value instanceof SnowflakeDateTime ? ((SnowflakeDateTime) value).format(pattern) : format(value);
    }

    public void setUseGmtForDates(boolean b) { useGmtForDates = b; }

    public void setReportsGmtTime(boolean b) { reportsGmtTime = b; }

    public void setConvertDateTimeToGmt(boolean b) { convertDateTimeToGmt = b; }

    public void setTimeZone(TimeZone zone) { timeZone = zone; }

    public void setDateTimeFormat(String f) { dateTimeFormat = f; }

    public void setDateFormat(String f) { dateFormat = f; }

    public void setTimeFormat(String f) { timeFormat = f; }

    public void setPreferredDateFormats(String[] formats) { preferredDateFormats = formats; }

    public void setMode(Mode m) { mode = m; }

    public void setBooleanAsBit(Boolean b) { booleanAsBit = Boolean.TRUE.equals(b); }

    public void setReplaceInvalidDatesWithNull(boolean b) { replaceInvalidDatesWithNull = b; }

    public void setReplaceInvalidValuesWithNull(boolean b) { replaceInvalidValuesWithNull = b; }

    public void setDefaultTimestampScale(int scale) { defaultTimestampScale = scale; }

    public void setEmptyDateValue(String v) { emptyDateValue = v; }
}
