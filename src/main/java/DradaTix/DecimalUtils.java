package DradaTix;

import java.math.BigDecimal;

/**
 * Number parsing for the formatter functions.
 */
public final class DecimalUtils {

    private DecimalUtils() {
    }

    /** The value as a decimal, or the default when it is empty or not a number. */
    public static BigDecimal toBigDecimal(String value, BigDecimal def) {
        try {
            return StringUtils.isBlank(value) ? def : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String format(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** Parses into result[0]; false when the text is not a number. */
    public static boolean parseDouble(String value, double[] result) {
        try {
            result[0] = Double.parseDouble(value.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void invalidNumber(String function, String value) throws FunctionException {
        throw new FunctionException(function, "Invalid number: " + value);
    }
}
