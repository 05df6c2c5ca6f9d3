/*
 * Wraps one Arrow batch and gives each column a reader chosen by vector type. Day vectors get a
 * date converter with unit code 0, millisecond vectors one with code 1, and all others a plain
 * RowReader. Column i of the batch is paired with header column i, so both must list columns in
 * the same order.
 */
package DradaTix;

import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DateMilliVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;

/** The rows of one Arrow record batch, read column by column. */
class Page {
    VectorSchemaRoot rows;
    private final RowReader[] columns;

    Page(VectorSchemaRoot rows, ResultHeader header) {
        this.rows = rows;
        columns = new RowReader[rows.getFieldVectors().size()];
        for (int i = 0; i < columns.length; i++) {
            FieldVector v = rows.getVector(i);
            FieldMetadata m = header.getColumn(i);
            columns[i] = v instanceof DateDayVector ? new DateUnitConverter(m, (short) 0)
                    : v instanceof DateMilliVector ? new DateUnitConverter(m, (short) 1) : new RowReader(m);
            columns[i].vector = new RowReader.Column(v);
        }
    }

    long getRowCount() {
        return rows == null ? 0 : rows.getRowCount();
    }

    RowReader getColumn(int index) {
        return columns[index];
    }

    /**
     * Closing the root frees its Arrow buffers; nulling rows makes a second release do nothing and
     * getRowCount return 0.
     */
    void release() {
        if (rows != null)
            rows.close();
        rows = null;
    }
}
