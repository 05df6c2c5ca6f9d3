package DradaTix;

import java.util.List;

/** The sizes of a column type: column size, buffer length in bytes and decimal digits. */
public class ColumnTypeInfo {
    public final int columnSize, bufferLength, decimalDigits;

    public ColumnTypeInfo(int columnSize, int bufferLength, int decimalDigits) {
        this.columnSize = columnSize;
        this.bufferLength = bufferLength;
        this.decimalDigits = decimalDigits;
    }

    /** The type details a column carries as extra properties (sf_internaltype, ...). */
    public static List<String> of(ColumnMetadata column) {
        return column.properties;
    }
}
