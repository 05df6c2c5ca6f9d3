package DradaTix;

import java.util.ArrayList;
import java.util.Vector;

public class TypeInfoTable {

    public static final ColumnDefinition[] TYPE_INFO_COLUMNS;

    public static ResultSet2 buildTypeInfo(ColumnDefinition[] columns, Vector data, BindFormatter formatter) {
        ColumnMetadata[] columnInfo = new ColumnMetadata[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            ArrayList<String> extendedProperties = new ArrayList<String>();
            extendedProperties.add("SystemDataType");
            extendedProperties.add(SqlTypes.nameOf(columns[i].sqlType));
            columnInfo[i] = new ColumnMetadata(-1, "", "", "", "", columns[i].name, columns[i].name, columns[i].sqlType, 0, StringUtils.toInt(columns[i].size, 2000), 0, 0, false, false, false, true, true, false, false, null, null, extendedProperties);
        }
        MemoryResultSet resultSet = new MemoryResultSet(columnInfo, formatter);
        for (Vector row : (Vector<Vector>) data) {
            resultSet.addRow(row.toArray());
        }
        return resultSet;
    }

    static {
        TYPE_INFO_COLUMNS = new ColumnDefinition[]{
                new ColumnDefinition("TypeName", 255, 12),
                new ColumnDefinition("ProviderDbType", 255, 4),
                new ColumnDefinition("ColumnSize", 255, 4),
                new ColumnDefinition("CreateFormat", 255, 12),
                new ColumnDefinition("CreateParameters", 255, 12),
                new ColumnDefinition("DataType", 255, 12),
                new ColumnDefinition("IsFixedLength", 255, 16),
                new ColumnDefinition("IsFixedPrecisionScale", 255, 16),
                new ColumnDefinition("MaximumScale", 255, 4),
                new ColumnDefinition("MinimumScale", 255, 4),
        };
    }
}
