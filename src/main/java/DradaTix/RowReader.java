package DradaTix;

import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.util.Text;

/** Reads one column of an Arrow record batch, by row. */
class RowReader {
    protected final FieldMetadata metadata;
    protected Column vector;

    RowReader(FieldMetadata metadata) {
        this.metadata = metadata;
    }

    boolean isNull(int row) {
        return vector.v.isNull(row);
    }

    /** The value as Arrow gives it; text as a String. */
    Object getValue(int row) {
        Object value = vector.v.getObject(row);
        return value instanceof Text ? value.toString() : value;
    }

    long getLong(int row) {
        return ((Number) getValue(row)).longValue();
    }

    /** A field of a struct value. */
    long getLong(int row, String field) {
        return ((Number) ((StructVector) vector.v).getChild(field).getObject(row)).longValue();
    }

    int getInt(int row, String field) {
        return (int) getLong(row, field);
    }

    Object getDateValue(int row) throws Exception {
        return getValue(row);
    }

    int getIntValue(int row) throws Exception {
        return vector.getInt(row);
    }

    long getLongValue(int row) throws Exception {
        return vector.getLong(row);
    }

    /** An Arrow vector; its fixed-width values read as 32- or 64-bit integers. */
    static final class Column {
        final FieldVector v;

        Column(FieldVector v) {
            this.v = v;
        }

        int getInt(int row) {
            return ((BaseFixedWidthVector) v).getDataBuffer().getInt(row * 4L);
        }

        long getLong(int row) {
            return ((BaseFixedWidthVector) v).getDataBuffer().getLong(row * 8L);
        }
    }
}
