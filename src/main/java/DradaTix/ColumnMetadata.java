/*
 * Describes one column; every field but the primary-key flag is fixed at construction. There are
 * three ways to build one: from full result-column details, from a table-metadata row, or by
 * copying another column under new names. Extra properties are kept as a flat list of alternating
 * names and values, read by getProperty. getDataTypeName uses getProperty to prefer the source's
 * own type name over the JDBC one.
 */
package DradaTix;

import java.util.List;

/** A result or table column: where it comes from, its SQL type and sizes, its flags and extra properties. */
public class ColumnMetadata {
    /**
     * This is -1 for columns made by the name, type and size constructor.
     */
    final int ordinal;
    final String catalog, schema, table, alias, name, label;
    final int type, scale, size, precision, dimension;
    final boolean identity, caseSensitive, money, nullable, searchable, signed, writable;
    final String remarks, defaultValue;
    /** Extra properties, as alternating names and values. */
    final List<String> properties;
    /**
     * Only the table-metadata constructor sets this; columns built any other way report false.
     */
    private boolean primaryKey;

    public ColumnMetadata(int ordinal, String catalog, String schema, String table, String alias, String name, String label, int type,
            int scale, int size, int precision, int dimension, boolean identity, boolean caseSensitive, boolean money, boolean nullable,
            boolean searchable, boolean signed, boolean writable, String remarks, String defaultValue, List<String> properties) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.alias = alias;
        this.name = name;
        this.label = label;
        this.type = type;
        this.scale = scale;
        this.size = size;
        this.precision = precision;
        this.dimension = dimension;
        this.identity = identity;
        this.caseSensitive = caseSensitive;
        this.money = money;
        this.nullable = nullable;
        this.searchable = searchable;
        this.signed = signed;
        this.writable = writable;
        this.remarks = remarks;
        this.defaultValue = defaultValue;
        this.properties = properties;
    }

    /** A table column as metadata lists it: sizes from ColumnTypeInfo, its flags, remarks, default and extra properties. */
    public ColumnMetadata(int ordinal, String catalog, String schema, String table, String name, int type, int dimension, int columnSize,
            int bufferLength, int decimalDigits, boolean identity, boolean autoIncrement, boolean money, boolean nullable, boolean readOnly,
            boolean key, boolean generated, String remarks, String defaultValue, List<String> properties) {
        // Maps the table-row view onto the full constructor. The name doubles as the label,
        // decimalDigits becomes the scale, and columnSize fills both size and precision. Writable
        // is the inverse of readOnly, searchable is true, and caseSensitive and signed are false.
        this(ordinal, catalog, schema, table, null, name, name, type, decimalDigits, columnSize, columnSize, dimension, identity, false, money,
                nullable, true, false, !readOnly, remarks, defaultValue, properties);
        this.primaryKey = key;
    }

    /** The column of the given one's type, under another ordinal, table, alias, name and label. */
    public static ColumnMetadata create(int ordinal, String table, String alias, String name, String label, ColumnMetadata c) {
        // Copies the type, sizes, flags, remarks and default, and passes the same properties list
        // reference. The primary-key flag is not carried over.
        return new ColumnMetadata(ordinal, c.catalog, c.schema, table, alias, name, label, c.type, c.scale, c.size, c.precision,
                c.dimension, c.identity, c.caseSensitive, c.money, c.nullable, c.searchable, c.signed, c.writable, c.remarks,
                c.defaultValue, c.properties);
    }

    public ColumnMetadata(String name, int type, int size) {
        // Builds a minimal column: empty catalog and schema, no table or alias, nullable and
        // searchable, zero scale, precision and dimension, and no properties.
        this(-1, "", "", null, null, name, name, type, 0, size, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    public String getName() { return name; }

    public String getLabel() { return label; }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    public String getTableName() { return table; }

    public String getAlias() { return alias; }

    public int getDimension() { return dimension; }

    public boolean isPrimaryKey() { return primaryKey; }

    public int getType() { return type; }

    /** The source's name of the type, else the JDBC name. */
    public String getDataTypeName() {
        // With properties ["SystemDataType", "VARCHAR"] this returns VARCHAR whatever the JDBC
        // type code is.
        String t = getProperty("SystemDataType");
        return t != null ? t : SqlTypes.nameOf(type);
    }

    public int getLength() { return size; }

    public String getDefaultValue() { return defaultValue; }

    public int getPrecision() { return precision; }

    public int getScale() { return scale; }

    public boolean isNullable() { return nullable; }

    /**
     * Auto-increment is reported from the identity flag.
     */
    public boolean isAutoIncrement() { return identity; }

    public String getProperty(String key) {
        // Walks the list two entries at a time, so a trailing name without a value is never
        // matched. Names match without regard to case, and the first matching pair wins.
        if (properties != null)
            for (int i = 0; i + 1 < properties.size(); i += 2)
                if (StringUtils.equalsIgnoreCase(properties.get(i), key))
                    return properties.get(i + 1);
        return null;
    }
}
