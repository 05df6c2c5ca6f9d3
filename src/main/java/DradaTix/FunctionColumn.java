/*
 * Holds one parameter or result column of a routine in final fields that only the constructor
 * assigns. The class does nothing beyond storing the values, which code in the same package reads
 * directly.
 */
package DradaTix;

import java.util.List;

/**
 * A parameter or result column of a procedure or function: its kind (1 input parameter, 3 result column,
 * JDBC's numbering), SQL type and sizes.
 */
public class FunctionColumn {
    /**
     * kind and sqlType are plain ints, and nothing here checks them against the numbering the
     * class comment gives.
     */
    final int ordinal, kind, sqlType, columnSize, bufferLength, decimalDigits;
    final String expression, catalog, schema, function, signature, name, typeName, remarks;
    final boolean nullable, readOnly;
    /**
     * The constructor stores the caller's list reference, not a copy, so later edits to that list
     * are visible through this field.
     */
    final List<String> properties;

    public FunctionColumn(int ordinal, String expression, String catalog, String schema, String function, String signature, String name,
            int kind, int sqlType, int columnSize, int bufferLength, int decimalDigits, boolean nullable, boolean readOnly, String typeName,
            String remarks, List<String> properties) {
        this.ordinal = ordinal;
        this.expression = expression;
        this.catalog = catalog;
        this.schema = schema;
        this.function = function;
        this.signature = signature;
        this.name = name;
        this.kind = kind;
        this.sqlType = sqlType;
        this.columnSize = columnSize;
        this.bufferLength = bufferLength;
        this.decimalDigits = decimalDigits;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.typeName = typeName;
        this.remarks = remarks;
        this.properties = properties;
    }
}
