/*
 * Reads TIMESTAMP_LTZ cells as instants and renders them in the session's zone. getObject builds a
 * java.sql.Timestamp from epoch seconds plus nanoseconds, and getTimestamp casts that result.
 * getString and getLocalDateTime both start from getTimestamp, then apply the formatter and zone
 * fixed in the constructor.
 */
package DradaTix;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.TimeZone;

/** Converter for TIMESTAMP_LTZ: an instant, written in the session's time zone. */
class LocalTimestampConverter extends TemporalConverter {
    private final SimpleDateFormat formatter;
    private final TimeZone zone;

    LocalTimestampConverter(FieldMetadata metadata, RequestConfig config, SessionState session) throws Exception {
        super(metadata, config, session);
        String format = session.getTimestampLtzFormat();
        // An empty or null LTZ format falls back to the general timestamp format, and the chosen
        // format passes through normalizeFractionFormat with the column spec.
        formatter = new SimpleDateFormat(normalizeFractionFormat(StringUtils.isNullOrEmpty(format) ? session.getTimestampFormat() : format, columnSpec));
        // With no session zone name, the JVM's default zone is used.
        zone = session.getTimeZoneName() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(session.getTimeZoneName());
        formatter.setTimeZone(zone);
    }

    @Override
    protected String getString(int row, RowReader reader) throws Exception {
        return formatter.format(getTimestamp(row, reader));
    }

    @Override
    protected Timestamp getTimestamp(int row, RowReader reader) throws Exception {
        return (Timestamp) getObject(row, reader);
    }

    @Override
    protected LocalDateTime getLocalDateTime(int row, RowReader reader) throws Exception {
        return LocalDateTime.ofInstant(getTimestamp(row, reader).toInstant(), zone.toZoneId());
    }

    /** Epoch seconds and nanoseconds: a struct of both, or one integer scaled by the column's scale. */
    @Override
    public Object getObject(int row, RowReader reader) throws Exception {
        long seconds;
        int nanos;
        if (resultSetMeta.getTimestampMode() == 2) {
            seconds = reader.getLong(row, "epoch");
            nanos = reader.getInt(row, "fraction");
        } else {
            long raw = reader.getLong(row);
            // floorDiv and floorMod keep the fraction non-negative before the epoch: with scale 3,
            // raw -1500 gives seconds -2 and remainder 500, so nanos 500000000.
            seconds = Math.floorDiv(raw, powerOfTen(columnSpec.scale));
            nanos = (int) (Math.floorMod(raw, powerOfTen(columnSpec.scale)) * powerOfTen(9 - columnSpec.scale));
        }
        // setNanos replaces the whole sub-second part, so only whole seconds go in as
        // milliseconds.
        Timestamp ts = new Timestamp(seconds * 1000);
        ts.setNanos(nanos);
        return ts;
    }
}
