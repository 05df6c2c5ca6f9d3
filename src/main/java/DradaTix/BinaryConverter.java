/*
 * Turns a JDBC Blob into a byte array read from position 1, its first byte; other values pass
 * through unchanged.
 */
package DradaTix;

import java.sql.Blob;

/** A BLOB as its bytes. */
class BinaryConverter implements TypeConverter {
    @Override
    public Object convert(Object value, Options options) throws Exception {
        return value instanceof Blob ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value;
    }
}
