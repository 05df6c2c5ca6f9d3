package DradaTix;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * Reads the text a JSON rowset gives for DATE (days since the epoch), TIME and TIMESTAMP_NTZ/LTZ
 * (seconds.fraction) and TIMESTAMP_TZ (seconds.fraction, then minutes of offset + 1440).
 */
class ColumnValueConverter {
    private final String type;
    private final SessionState session;
    /** The column's text format, made at its first value. */
    private SimpleDateFormat formatter;

    private ColumnValueConverter(String type, SessionState session) {
        this.type = type;
        this.session = session;
    }

    /** The converter for a Snowflake type, or null when its text needs none. */
    static ColumnValueConverter create(String snowflakeType, RequestConfig props, SessionState session) {
        String t = StringUtils.toLowerCase(snowflakeType);
        boolean temporal = t != null && (t.equals("date") || t.equals("time") || t.startsWith("timestamp"));
        return temporal ? new ColumnValueConverter(t, session) : null;
    }

    /** A java.sql.Date, Time or Timestamp. */
    Object convert(String text, int scale) {
        if (type.equals("date"))
            return Date.valueOf(LocalDate.ofEpochDay(Long.parseLong(text.trim())));
        if (type.equals("time"))
            return Time.valueOf(LocalTime.ofNanoOfDay(nanos(text)));
        return Timestamp.from(Instant.ofEpochSecond(0, nanos(text)));
    }

    /** The wall-clock time: NTZ as it is, LTZ in the session's zone, TZ in its own offset. */
    LocalDateTime convertWithZone(String text, int scale) {
        if (type.equals("date"))
            return LocalDate.ofEpochDay(Long.parseLong(text.trim())).atStartOfDay();
        if (type.equals("time"))
            return LocalTime.ofNanoOfDay(nanos(text)).atDate(LocalDate.EPOCH);
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(0, nanos(text)), zone(text));
    }

    /** A timestamp as text in the session's output format, at the wall-clock time convertWithZone reads. */
    String format(String text, int scale) throws Exception {
        if (formatter == null) {
            String f = type.endsWith("ntz") ? session.getTimestampNtzFormat() : type.endsWith("_tz") ? session.getTimestampTzFormat() : session.getTimestampLtzFormat();
            ColumnSpec spec = new ColumnSpec();
            spec.scale = scale;
            formatter = new SimpleDateFormat(TemporalConverter.normalizeFractionFormat(StringUtils.isNullOrEmpty(f) ? session.getTimestampFormat() : f, spec));
        }
        formatter.setTimeZone(TimeZone.getTimeZone(zone(text)));
        return formatter.format(convert(text, scale));
    }

    private ZoneId zone(String text) {
        String[] parts = text.trim().split("\\s+");
        return type.endsWith("ntz") ? ZoneOffset.UTC
                : parts.length > 1 ? ZoneOffset.ofTotalSeconds((Integer.parseInt(parts[1]) - 1440) * 60)
                : session.getTimeZoneName() == null ? ZoneId.systemDefault() : ZoneId.of(session.getTimeZoneName());
    }

    private static long nanos(String text) {
        return new BigDecimal(text.trim().split("\\s+")[0]).movePointRight(9).longValue();
    }
}
