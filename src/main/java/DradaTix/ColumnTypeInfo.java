package DradaTix;

import java.sql.Types;
import java.util.List;

/** The sizes of a column type: column size, buffer length in bytes and decimal digits. */
public class ColumnTypeInfo {
    public final int columnSize, bufferLength, decimalDigits;

    public ColumnTypeInfo(int columnSize, int bufferLength, int decimalDigits) {
        this.columnSize = columnSize;
        this.bufferLength = bufferLength;
        this.decimalDigits = decimalDigits;
    }

    /** The sizes of a SQL type given its length, precision and scale (-1 where they don't apply). */
    public static ColumnTypeInfo of(int sqlType, int length, int precision, int scale) {
        int size;
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: size = 1; break;
            case Types.TINYINT: size = 3; break;
            case Types.SMALLINT: size = 5; break;
            case Types.INTEGER: size = 10; break;
            case Types.BIGINT: size = precision > 0 ? precision : 19; break;
            case Types.REAL: size = 7; break;
            case Types.FLOAT: case Types.DOUBLE: size = 15; break;
            case Types.DECIMAL: case Types.NUMERIC: size = precision > 0 ? precision : 38; break;
            case Types.DATE: size = 10; break;
            case Types.TIME: size = 8 + (scale > 0 ? scale + 1 : 0); break;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: size = 19 + (scale > 0 ? scale + 1 : 0); break;
            default: size = length > 0 ? length : 16777216;
        }
        return new ColumnTypeInfo(size, size, Math.max(scale, 0));
    }

    /** The type details a column carries as extra properties (sf_internaltype, ...). */
    public static List<String> of(ColumnMetadata column) {
        return column.properties;
    }
}
