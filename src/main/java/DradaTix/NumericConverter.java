/*
 * Converts a value to the Java number type that matches the JDBC target type chosen at
 * construction.
 */
package DradaTix;

import java.sql.Types;

/** A number in the Java type of the target's numeric type. */
class NumericConverter implements TypeConverter {
    private final int targetType;

    NumericConverter(int targetType) {
        this.targetType = targetType;
    }

    @Override
    public Object convert(Object value, Options options) {
        // Booleans become 1 or 0 first, so true converts to 1 for every target type.
        if (value instanceof Boolean)
            value = (Boolean) value ? 1 : 0;
        if (value == null)
            return null;
        switch (targetType) {
        case Types.TINYINT: return ValueConverter.toByte(value, (byte) 0);
        case Types.SMALLINT: return ValueConverter.toShort(value, (short) 0);
        case Types.INTEGER: return ValueConverter.toInt(value, 0);
        case Types.BIGINT: return ValueConverter.toLong(value, 0);
        case Types.REAL: return ValueConverter.toFloat(value, 0);
        case Types.FLOAT: case Types.DOUBLE: return ValueConverter.toDouble(value, 0);
        // Types not listed, such as NUMERIC or DECIMAL, become BigDecimal; REAL maps to float,
        // while FLOAT maps to double.
        default: return ValueConverter.toBigDecimal(value, null);
        }
    }
}
