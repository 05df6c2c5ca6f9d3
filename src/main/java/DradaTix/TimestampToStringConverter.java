package DradaTix;

import java.sql.Timestamp;

/** A timestamp as yyyy-MM-dd HH:mm:ss.f... in this machine's zone. */
class TimestampToStringConverter implements TypeConverter {
    @Override
    public Object convert(Object value, Options options) {
        if (value instanceof java.util.Date && !(value instanceof Timestamp))
            value = new Timestamp(((java.util.Date) value).getTime());
        return value == null ? null : value.toString();
    }
}
