/*
 * Delegates each read to an inner converter and changes only Timestamp values, passing them to
 * shiftTimestamp with utcZone and defaultZone. Strings and LocalDateTime values are returned as
 * the inner converter gives them.
 */
package DradaTix;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/** Wraps a timestamp converter so that its values show their GMT wall-clock time (convertdatetimetogmt). */
class GmtTimestampConverter extends TemporalConverter {
    private final TemporalConverter inner;

    GmtTimestampConverter(FieldMetadata metadata, TemporalConverter inner, RequestConfig config, SessionState session) throws Exception {
        super(metadata, config, session);
        this.inner = inner;
    }

    @Override
    protected String getString(int row, RowReader reader) throws Exception {
        return inner.getString(row, reader);
    }

    @Override
    protected Timestamp getTimestamp(int row, RowReader reader) throws Exception {
        Timestamp ts = inner.getTimestamp(row, reader);
        // A null timestamp stays null instead of being shifted.
        return ts == null ? null : shiftTimestamp(ts, utcZone, defaultZone);
    }

    @Override
    protected LocalDateTime getLocalDateTime(int row, RowReader reader) throws Exception {
        return inner.getLocalDateTime(row, reader);
    }

    @Override
    public Object getObject(int row, RowReader reader) throws Exception {
        // Goes through getTimestamp, so every object is the shifted Timestamp, or null.
        return getTimestamp(row, reader);
    }
}
