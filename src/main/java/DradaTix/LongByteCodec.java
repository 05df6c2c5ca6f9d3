/*
 * Reads and writes a long as eight little-endian bytes starting at offset; the caller must supply
 * eight bytes from offset.
 */
package DradaTix;

class LongByteCodec
{   
    public static long readLongLE(byte[] buf, final int offset)
    {
        // Each byte is masked with 0xff before widening so negative bytes do not sign-extend;
        // bytes 01 02 00 00 00 00 00 00 read as 513.
        long num = (buf[offset] & 0xff);

        num |= ((long) (buf[offset+1] & 0xff)) << 8;
        num |= ((long) (buf[offset+2] & 0xff)) << 16;
        num |= ((long) (buf[offset+3] & 0xff)) << 24;
        num |= ((long) (buf[offset+4] & 0xff)) << 32;
        num |= ((long) (buf[offset+5] & 0xff)) << 40;
        num |= ((long) (buf[offset+6] & 0xff)) << 48;
        num |= ((long) (buf[offset+7] & 0xff)) << 56;    

        return num;
    }

    public static void writeLongLE(long value, byte[] buf, final int offset)
    {
        buf[offset] = (byte) value;
        buf[offset+1] = (byte) (value >>> 8);
        buf[offset+2] = (byte) (value >>> 16);
        buf[offset+3] = (byte) (value >>> 24);
        buf[offset+4] = (byte) (value >>> 32);
        buf[offset+5] = (byte) (value >>> 40);
        buf[offset+6] = (byte) (value >>> 48);
        buf[offset+7] = (byte) (value >>> 56);
    }  
}
