package DradaTix;

/** A column as declared in DDL: name, type name with its size and scale, and its flags. */
public class ColumnDefinition {
    public String name, type, size, scale, defaultValue, identity;
    public int sqlType;
    public boolean nullable = true, primaryKey, unique;

    public ColumnDefinition() {
    }

    public ColumnDefinition(String name, int size, int sqlType) {
        this.name = name;
        this.size = String.valueOf(size);
        this.sqlType = sqlType;
    }
}
