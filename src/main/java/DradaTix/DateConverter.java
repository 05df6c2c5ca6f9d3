package DradaTix;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** Converter for the Snowflake DATE type (days since the epoch). */
class DateConverter extends TemporalConverter {
    private final SimpleDateFormat formatter;

    DateConverter(FieldMetadata metadata, RequestConfig config, SessionState session) throws Exception {
        super(metadata, config, session);
        // One formatter per converter, built from the session's date output format.
        formatter = new SimpleDateFormat(normalizeFractionFormat(session.getDateOutputFormat(), columnSpec));
    }

    private static LocalDate day(int row, RowReader reader) throws Exception {
        Object v = reader.getDateValue(row);
        // A Long counts milliseconds and is floored to whole days, so -1 ms is day -1
        // (1969-12-31), not day 0; any other Number already counts days.
        return LocalDate.ofEpochDay(v instanceof Long ? Math.floorDiv((Long) v, 86400000L) : ((Number) v).longValue());
    }

    @Override
    protected String getString(int row, RowReader reader) throws Exception {
        // SimpleDateFormat keeps state while it formats, so one converter must not format from two
        // threads at once.
        return formatter.format(getDate(row, reader));
    }

    @Override
    protected Date getDate(int row, RowReader reader) throws Exception {
        return Date.valueOf(day(row, reader));
    }

    @Override
    protected Time getTime(int row, RowReader reader) throws Exception {
        // DATE has no time of day, so this always fails.
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message("Unable to cast [{0}] to a Time.", "DATE").build());
    }

    @Override
    protected Timestamp getTimestamp(int row, RowReader reader) throws Exception {
        // Timestamp.valueOf reads the local date-time in the JVM's default time zone.
        return Timestamp.valueOf(getLocalDateTime(row, reader));
    }

    @Override
    protected LocalDateTime getLocalDateTime(int row, RowReader reader) throws Exception {
        // Midnight at the start of that day.
        return day(row, reader).atStartOfDay();
    }

    @Override
    public Object getObject(int row, RowReader reader) throws Exception {
        return getDate(row, reader);
    }
}
