/*
 * Three stateless lookups on java.sql.Types codes: getSize gives a column size or precision,
 * getElementSize the bytes one value takes, and getDimension the fractional-second digits, which
 * are 9 for TIME and both timestamp kinds and 0 for every other code.
 */
package DradaTix;

import java.sql.Types;

/** Snowflake's sizes of the JDBC types: column size, size in bytes, decimal digits. */
final class TypeSizeHelper {
    private TypeSizeHelper() {
    }

    /**
     * Any code not listed, such as VARCHAR, falls to the default value rather than failing.
     */
    static int getSize(int type) {
        switch (type) {
        case Types.BIT: case Types.BOOLEAN: return 1;
        case Types.TINYINT: return 3;
        case Types.SMALLINT: return 5;
        case Types.INTEGER: return 10;
        case Types.BIGINT: return 19;
        case Types.REAL: return 7;
        case Types.FLOAT: case Types.DOUBLE: return 15;
        case Types.NUMERIC: case Types.DECIMAL: return 38;
        case Types.DATE: return 10;
        case Types.TIME: return 18;
        case Types.TIMESTAMP: return 29;
        case Types.TIMESTAMP_WITH_TIMEZONE: return 35;
        case Types.BINARY: case Types.VARBINARY: return 8388608;
        default: return 16777216;
        }
    }

    /**
     * size is read only for NUMERIC, DECIMAL and unlisted codes: a DECIMAL of size 38 takes 40
     * bytes, and a VARCHAR of size 100 takes 100.
     */
    static int getElementSize(int type, int size) {
        switch (type) {
        case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return 1;
        case Types.SMALLINT: return 2;
        case Types.INTEGER: case Types.REAL: return 4;
        case Types.BIGINT: case Types.FLOAT: case Types.DOUBLE: return 8;
        case Types.NUMERIC: case Types.DECIMAL: return size + 2;
        case Types.DATE: case Types.TIME: return 6;
        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 16;
        default: return size;
        }
    }

    static int getDimension(int type) {
        return type == Types.TIME || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE ? 9 : 0;
    }
}
