/*
 * Maps a type name that a database reports, plus whether it is unsigned, to a java.sql.Types code.
 * Vendor aliases are matched first, other names are tried as JDBCType constants, and any name
 * still unknown becomes OTHER.
 */
package DradaTix;

import java.sql.JDBCType;
import java.sql.Types;

/** java.sql.Types codes of the type names databases report. */
final class SqlTypeMapper {
    private SqlTypeMapper() {
    }

    static int toSqlType(String typeName, boolean unsigned) {
        // Everything from the first parenthesis on is dropped, then the name is trimmed and
        // upper-cased, so varchar2(100) matches VARCHAR2 and numeric(10,2) becomes NUMERIC.
        String n = typeName == null ? "" : typeName.replaceAll("\\(.*", "").trim().toUpperCase();
        int t;
        switch (n) {
        case "INT": case "INT4": case "SERIAL": case "MEDIUMINT": t = Types.INTEGER; break;
        case "INT8": case "BIGSERIAL": t = Types.BIGINT; break;
        case "INT2": t = Types.SMALLINT; break;
        case "BOOL": t = Types.BOOLEAN; break;
        case "NUMBER": t = Types.NUMERIC; break;
        case "FLOAT8": case "DOUBLE PRECISION": t = Types.DOUBLE; break;
        case "FLOAT4": t = Types.REAL; break;
        case "TEXT": case "STRING": case "VARCHAR2": case "NVARCHAR": case "NVARCHAR2": t = Types.VARCHAR; break;
        case "DATETIME": case "DATETIME2": case "TIMESTAMPTZ": t = Types.TIMESTAMP; break;
        case "BYTEA": case "VARBINARY": t = Types.VARBINARY; break;
        default:
            try {
                // Spaces become underscores to fit the JDBCType constant names, so TIME WITH
                // TIMEZONE resolves to TIME_WITH_TIMEZONE.
                t = JDBCType.valueOf(n.replace(' ', '_')).getVendorTypeNumber();
            } catch (IllegalArgumentException e) {
                t = Types.OTHER;
            }
        }
        // An unsigned integer type is widened one step so its range fits: TINYINT to SMALLINT, INT
        // to BIGINT, BIGINT to DECIMAL; other types stay as they are.
        if (unsigned)
            t = t == Types.TINYINT ? Types.SMALLINT : t == Types.SMALLINT ? Types.INTEGER : t == Types.INTEGER ? Types.BIGINT : t == Types.BIGINT ? Types.DECIMAL : t;
        return t;
    }
}
