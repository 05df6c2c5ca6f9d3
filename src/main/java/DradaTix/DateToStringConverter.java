/*
 * Turns a value into text for conversion.
 */
package DradaTix;

import java.text.SimpleDateFormat;

/** A date as yyyy-MM-dd. */
class DateToStringConverter implements TypeConverter {
    @Override
    public Object convert(Object value, Options options) {
        // java.sql.Date and Timestamp are subclasses of java.util.Date, so they also get
        // yyyy-MM-dd in the default zone, with a new formatter each call. Null stays null;
        // anything else uses toString.
        return value instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value == null ? null : value.toString();
    }
}
