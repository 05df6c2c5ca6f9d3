/*
 * Maps a type name to a java.sql.Types code, matching it trimmed and upper-cased.
 */
package DradaTix;

import java.sql.Types;

final class DataTypes {
    private DataTypes() {
    }

    /** The java.sql.Types code of a type name. */
    static int toSqlType(String typeName) {
        // A null typeName throws NullPointerException here.
        String name = typeName.trim().toUpperCase();
        if (name.equals("INT"))
            return Types.INTEGER;
        if (name.equals("STRING") || name.equals("VARIANT"))
            return Types.VARCHAR;
        // Every other name goes to SqlTypeMapper with false as its second argument.
        return SqlTypeMapper.toSqlType(name, false);
    }
}
