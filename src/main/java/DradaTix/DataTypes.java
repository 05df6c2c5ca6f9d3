package DradaTix;

import java.sql.JDBCType;

final class DataTypes {
    private DataTypes() {
    }

    /** The java.sql.Types code of a type name. */
    static int toSqlType(String typeName) {
        return JDBCType.valueOf(typeName.trim().toUpperCase()).getVendorTypeNumber();
    }
}
