/*
 * Declares the output operations a result writer must supply, each taking the values to emit
 * (counts, flags, text, byte arrays and named or indexed fields) and returning nothing.
 */
package DradaTix;

public interface ResultWriter {
    void writeNamedInt(String namespace, int itemId, String value);
    void writeNamedFields(String namespace, String prefix, boolean isPrimary, long length, String qualifiedName);
    void writeCount(int count);
    void writeIndexedString(int index, String value);
    void writeBytes(String value, byte[] data);
    void writeTaggedString(int index, String segment);
    void writeBinaryFields(byte[] data, String catalog, String schema, String table, boolean[] flags);
    void writeText(String value);
    void writeFlag(int enabled);
    void writeRecord(int itemId, long userId, int accountId, byte[] data);
}
