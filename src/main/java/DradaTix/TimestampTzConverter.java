/*
 * Turns TIMESTAMP_TZ column values into Timestamp objects and formatted strings. The constructor
 * picks one of two row layouts from the column scale and builds one formatter from the session's
 * TZ format, falling back to the plain timestamp format. getString reads the row's stored offset,
 * points the formatter at that zone, and formats the Timestamp that getObject builds from the
 * epoch fields, each built value passing through adjustTimestampOffset.
 */
package DradaTix;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converter for TIMESTAMP_TZ Snowflake type
 */
class TimestampTzConverter extends TemporalConverter {

    private int variant;

    private SimpleDateFormat formatter;

    public TimestampTzConverter(FieldMetadata resultSetMeta, RequestConfig requestConfig, SessionState sessionState) throws Exception {
        super(resultSetMeta, requestConfig, sessionState);
        // Scales up to 3 use the single scaled epoch field; larger scales use separate epoch and
        // fraction fields.
        variant = columnSpec.scale > 3 ? 3 : 2;
        
        String fmt = sessionState.getTimestampTzFormat();
        if (StringUtils.isNullOrEmpty(fmt))
            fmt = sessionState.getTimestampFormat();

        formatter = new SimpleDateFormat(normalizeFractionFormat(fmt, columnSpec));

        // UTC is only the starting zone; getString replaces the calendar with the row's own zone
        // before every format.
        formatter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    @Override
    protected String getString(int colIndex, RowReader reader) throws Exception {
        int minFromUTC = reader.getInt(colIndex, "timezone");
        TimeZone tz = toTimeZone(minFromUTC);

        formatter.setCalendar(Calendar.getInstance(tz));

        Timestamp ts = getTimestamp(colIndex, reader);
        return ts == null ? null : formatter.format(ts);
    }

    @Override
    protected Timestamp getTimestamp(int colIndex, RowReader reader) throws Exception {
        return (Timestamp)getObject(colIndex, reader);
    }

    @Override
    protected LocalDateTime getLocalDateTime(int colIndex, RowReader reader) throws Exception {
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
            .message("Unsupported conversion: Conversion from Snowflake type '{0}' to '{1}' is not supported.", "TIMESTAMP_TZ", "LocalDateTime")
            .build());
    }

    @Override
    public Object getObject(int colIndex, RowReader reader) throws Exception {
        // Variant 2 holds a scaled epoch, variant 3 holds epoch seconds and a separate fraction
        switch (variant) {
            case 2 : return fromScaledEpoch(colIndex, reader);
            case 3 : return fromEpochMillis(colIndex, reader);
            default : return null;
        }
    }

    private Timestamp fromScaledEpoch(int colIndex, RowReader reader) throws Exception {
        long rawEpoch = reader.getLong(colIndex, "epoch");

        // Epoch in UTC seconds
        long epoch = rawEpoch / powerOfTen(columnSpec.scale);

        // Get UTC fraction as nanoseconds
        int nanos = (int)(rawEpoch % powerOfTen(columnSpec.scale) * powerOfTen(9 - columnSpec.scale));

        // Java division truncates toward zero, so a negative raw value leaves a negative
        // remainder: with scale 3 and raw -1500, epoch is -1 and nanos -500000000, and this step
        // makes them -2 and 500000000, which is 1.5 seconds before the epoch.
        if (nanos < 0) {
            // Handle negative fraction
            epoch--;
            nanos += 1000000000;
        }

        // The Timestamp is built from whole seconds, then setNanos supplies the whole fraction.
        Timestamp ts = new Timestamp(epoch * powerOfTen(3));
        ts.setNanos(nanos);
        
        return adjustTimestampOffset(ts);
    }

    private Timestamp fromEpochMillis(int colIndex, RowReader reader) throws Exception {
        long epoch = reader.getLong(colIndex, "epoch");
        int fraction = reader.getInt(colIndex, "fraction");

        // When isOverflow reports the epoch, the value becomes null rather than a Timestamp.
        if (isOverflow(epoch))
            return null;

        Timestamp ts = new Timestamp(epoch * powerOfTen(3));
        // The fraction field is used directly as nanoseconds.
        ts.setNanos(fraction);
        return adjustTimestampOffset(ts);
    }

    private static TimeZone toTimeZone(int minFromUTC) {
        // Stored offsets are biased by 1440 minutes: 1500 gives +60 and GMT+01:00, while 1110
        // gives -330, that is 5 hours 30 minutes, and GMT-05:30.
        minFromUTC -= 24 * 60;

        // Get timezone offset from the UTC in minutes
        boolean negative = minFromUTC < 0;
        minFromUTC = Math.abs(minFromUTC);
        int hours = minFromUTC / 60;
        int minutes = minFromUTC % 60;

        // Format a time zone string: [GMT](+|-)HH:MM
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", negative ? "-" : "+", hours, minutes));
    }
}
