/*
 * Appends little-endian integers to the byte stream. write keeps only the low eight bits of each
 * value, so writeInt emits its four bytes lowest first.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;

/** Builds a MySQL packet payload; integers are little-endian. */
class PacketWriter extends ByteArrayOutputStream {
    public void writeByte(int value) {
        write(value);
    }

    public void writeShort(int value) {
        write(value);
        write(value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >>> 16);
    }
}
