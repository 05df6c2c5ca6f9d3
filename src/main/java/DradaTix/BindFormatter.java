package DradaTix;

import java.math.BigDecimal;

/** Writes values as text. */
public class BindFormatter {
    public String format(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
