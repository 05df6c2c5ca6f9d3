package DradaTix;

/** The type an expression resolves to: its JDBC type name, column size, size in bytes and decimal digits. */
public class ResolvedType {
    public final String type;
    public final int size, elementSize, dimension;

    ResolvedType(int sqlType, int size, int elementSize, int dimension) {
        this.type = java.sql.JDBCType.valueOf(sqlType).getName();
        this.size = size;
        this.elementSize = elementSize;
        this.dimension = dimension;
    }
}
