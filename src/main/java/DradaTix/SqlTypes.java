/*
 * Turns a java.sql.Types code into its JDBCType name, or OTHER for a code JDBCType does not know.
 */
package DradaTix;

import java.sql.JDBCType;

final class SqlTypes {
    private SqlTypes() {
    }

    /** The name of a java.sql.Types code. */
    static String nameOf(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }
}
