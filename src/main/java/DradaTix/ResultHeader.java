/*
 * Wraps an Arrow schema with one FieldMetadata per field, built in field order at construction.
 */
package DradaTix;

import org.apache.arrow.vector.types.pojo.Schema;

/** The columns of an Arrow result. */
class ResultHeader {
    final Schema schema;
    private FieldMetadata[] columns;

    ResultHeader(Schema schema) {
        this.schema = schema;
        columns = new FieldMetadata[schema.getFields().size()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = new FieldMetadata(schema.getFields().get(i));
    }

    int getColumnCount() {
        return columns.length;
    }

    FieldMetadata getColumn(int index) {
        return columns[index];
    }

    /**
     * After release the column count is 0 and getColumn throws for every index, while the schema
     * stays.
     */
    void release() {
        columns = new FieldMetadata[0];
    }
}
