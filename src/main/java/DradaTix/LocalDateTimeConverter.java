package DradaTix;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

/** A timestamp without zone: kept as a local date-time for a local target, else read in this machine's zone. */
class LocalDateTimeConverter implements TypeConverter {
    private final boolean targetIsLocal;
    private final int targetType;

    LocalDateTimeConverter(boolean targetIsLocal, int targetType) {
        this.targetIsLocal = targetIsLocal;
        this.targetType = targetType;
    }

    @Override
    public Object convert(Object value, Options options) {
        if (value == null)
            return null;
        LocalDateTime t = value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime() : (LocalDateTime) value;
        if (targetType == Types.VARCHAR || targetType == Types.CHAR)
            return t.toString();
        return targetIsLocal ? t : Timestamp.valueOf(t);
    }
}
