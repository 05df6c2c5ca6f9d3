package DradaTix;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/** Converter for the Snowflake TIME type (an integer of units of its scale since midnight). */
class TimeConverter extends TemporalConverter {
    private final SimpleDateFormat formatter;

    TimeConverter(FieldMetadata metadata, RequestConfig config, SessionState session) throws Exception {
        super(metadata, config, session);
        // Built once per converter from the session's time output format and the column spec.
        formatter = new SimpleDateFormat(normalizeFractionFormat(session.getTimeOutputFormat(), columnSpec));
    }

    private LocalTime time(int row, RowReader reader) {
        // Scale s counts units of 10^-s seconds, so multiplying by 10^(9-s) gives nanoseconds. At
        // scale 3, 45296789 becomes 45296789000000 ns, which is 12:34:56.789.
        return LocalTime.ofNanoOfDay(reader.getLong(row) * powerOfTen(9 - columnSpec.scale));
    }

    @Override
    protected String getString(int row, RowReader reader) throws Exception {
        // Goes through the timestamp because Time.valueOf drops fractional seconds.
        return formatter.format(getTimestamp(row, reader));
    }

    @Override
    protected Date getDate(int row, RowReader reader) throws Exception {
        // A TIME has no date part, so asking for a date always fails.
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message("Unable to cast [{0}] to a Date.", "TIME").build());
    }

    @Override
    protected Time getTime(int row, RowReader reader) throws Exception {
        // Time.valueOf keeps whole seconds only, so fractions are lost here.
        return Time.valueOf(time(row, reader));
    }

    @Override
    protected Timestamp getTimestamp(int row, RowReader reader) throws Exception {
        return Timestamp.valueOf(getLocalDateTime(row, reader));
    }

    @Override
    protected LocalDateTime getLocalDateTime(int row, RowReader reader) throws Exception {
        // The date part is pinned to LocalDate.EPOCH.
        return time(row, reader).atDate(LocalDate.EPOCH);
    }

    @Override
    public Object getObject(int row, RowReader reader) throws Exception {
        // Returns java.sql.Time, so fractional seconds are dropped.
        return getTime(row, reader);
    }
}
