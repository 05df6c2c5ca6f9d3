/*
 * Holds the ten column definitions of a type-info result and builds an in-memory result set from
 * them. buildTypeInfo turns each definition into column metadata tagged with its SQL type name. It
 * then copies each row vector into the result set, so row values must follow the column order.
 */
package DradaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

public class TypeInfoTable {

    public static final ColumnDefinition[] TYPE_INFO_COLUMNS;

    /**
     * Data must be a Vector of row Vectors; each row becomes an array in column order.
     */
    public static ResultSet2 buildTypeInfo(ColumnDefinition[] columns, Vector data, BindFormatter formatter) {
        ColumnMetadata[] columnInfo = new ColumnMetadata[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            ArrayList<String> extendedProperties = new ArrayList<String>();
            extendedProperties.add("SystemDataType");
            // Property name and value go in as a pair: the key first, then the type name.
            extendedProperties.add(SqlTypes.nameOf(columns[i].sqlType));
            // The size goes through StringUtils.toInt with 2000 as the fallback argument.
            columnInfo[i] = new ColumnMetadata(-1, "", "", "", "", columns[i].name, columns[i].name, columns[i].sqlType, 0, StringUtils.toInt(columns[i].size, 2000), 0, 0, false, false, false, true, true, false, false, null, null, extendedProperties);
        }
        MemoryResultSet resultSet = new MemoryResultSet(columnInfo, formatter);
        for (Vector row : (Vector<Vector>) data) {
            resultSet.addRow(row.toArray());
        }
        return resultSet;
    }

    static {
        // All ten columns share size 255, and their order sets the position of each value in a
        // row.
        TYPE_INFO_COLUMNS = new ColumnDefinition[]{
                new ColumnDefinition("TypeName", 255, Types.VARCHAR),
                new ColumnDefinition("ProviderDbType", 255, Types.INTEGER),
                new ColumnDefinition("ColumnSize", 255, Types.INTEGER),
                new ColumnDefinition("CreateFormat", 255, Types.VARCHAR),
                new ColumnDefinition("CreateParameters", 255, Types.VARCHAR),
                new ColumnDefinition("DataType", 255, Types.VARCHAR),
                new ColumnDefinition("IsFixedLength", 255, Types.BOOLEAN),
                new ColumnDefinition("IsFixedPrecisionScale", 255, Types.BOOLEAN),
                new ColumnDefinition("MaximumScale", 255, Types.INTEGER),
                new ColumnDefinition("MinimumScale", 255, Types.INTEGER),
        };
    }
}
