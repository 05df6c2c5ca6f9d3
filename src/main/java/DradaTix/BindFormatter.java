package DradaTix;

import java.math.BigDecimal;

/** Writes values as text. */
public class BindFormatter {
    public String format(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /** A date or time in the Java pattern. */
    public String format(Object value, String pattern) {
        return value instanceof SnowflakeDateTime ? ((SnowflakeDateTime) value).format(pattern) : format(value);
    }
}
