/*
 * Holds one SQL literal as its value, its text, a ValueType and a java.sql.Types code. It can be
 * built from a JDBC type code and a value, or from a ValueType and text.
 */
package DradaTix;

import java.math.BigDecimal;
import java.sql.Types;

/** A literal value with its kind. */
public class Literals {
    private static final Literals NULL = new Literals((ValueType) null, null);

    private final ValueType type;
    private final Object value;
    private final String text;
    private final int typeCode;

    public Literals(int typeCode, Object value, Object format) {
        this.typeCode = typeCode;
        this.value = value;
        this.text = value == null ? null : value.toString();
        // Only the numeric JDBC codes map to NUMBER; dates, booleans and every other code become
        // STRING.
        this.type = isNumeric(typeCode) ? ValueType.NUMBER : ValueType.STRING;
    }

    public Literals(ValueType type, String text) {
        this.type = type;
        this.text = text;
        // NUMBER text is parsed to BigDecimal, e.g. "1.50" keeps its scale; malformed text throws
        // NumberFormatException.
        this.value = type == ValueType.NUMBER && text != null ? new BigDecimal(text) : text;
        this.typeCode = type == ValueType.NUMBER ? Types.NUMERIC : type == ValueType.STRING ? Types.VARCHAR : type == null ? Types.NULL : Types.OTHER;
    }

    public static Literals nullValue() { return NULL; }

    private static boolean isNumeric(int code) {
        // Covers TINYINT and BIGINT plus the range NUMERIC through DOUBLE (2 to 8), which includes
        // DECIMAL, INTEGER, SMALLINT, FLOAT and REAL.
        return code == Types.TINYINT || code == Types.BIGINT || code >= Types.NUMERIC && code <= Types.DOUBLE;
    }

    public ValueType getType() { return type; }

    public boolean isNull() { return value == null; }

    public Object getValue() { return value; }

    public String getText() { return text; }

    /** The text, or the given default for NULL. */
    public String toText(String nullText) { return text == null ? nullText : text; }

    public int getTypeCode() { return typeCode; }

    /** Numbers compare by value, everything else by text. */
    public int compareTo(Literals other) {
        if (value instanceof Number && other.value instanceof Number)
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(other.value.toString()));
        // signum folds the text difference to -1, 0 or 1.
        return Integer.signum(text.compareTo(other.text));
    }
}
