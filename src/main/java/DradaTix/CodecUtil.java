/*
 * Static byte and string helpers; encode picks MD5 or lower-case hex by mode and rejects any other
 * mode.
 */
package DradaTix;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Byte-array helpers and the small encoders the protocol code calls.
 */
public final class CodecUtil {

    /** encode() mode: MD5 digest. */
    public static final int MD5 = 6;
    /** encode() mode: lower-case hex text. */
    public static final int HEX = 8;

    private CodecUtil() {
    }

    public static byte[] subArray(byte[] b, int offset, int length) {
        // copyOfRange pads with zeros past the end, so subArray({1,2},1,3) gives {2,0,0}.
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    public static byte[] cloneBytes(byte[] b) {
        return b == null ? null : b.clone();
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    public static boolean endsWith(byte[] b, byte[] suffix) {
        // Compares only the last suffix.length bytes; an empty suffix always matches.
        return b.length >= suffix.length && Arrays.equals(b, b.length - suffix.length, b.length, suffix, 0, suffix.length);
    }

    public static String subString(String s, int begin) {
        return s.substring(begin);
    }

    /** Big-endian bytes of the low {@code size} bytes of a value. */
    public static byte[] intToBytes(int value, int size) {
        byte[] b = new byte[size];
        // Fills from the last byte, shifting right by eight each time: 0x01020304 with size 2
        // gives {0x03,0x04}, and sizes above 4 get leading zeros.
        for (int i = size - 1; i >= 0; i--, value >>>= 8)
            b[i] = (byte) value;
        return b;
    }

    public static byte[] encode(int mode, byte[] data) {
        switch (mode) {
            case MD5:
                try {
                    return MessageDigest.getInstance("MD5").digest(data);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new DriverException(e.getMessage());
                }
            case HEX:
                // The hex text is returned as its ASCII bytes.
                return StringUtils.toAsciiBytes(StringUtils.toHex(data, false));
            default:
                throw new DriverException("Unsupported encoding mode: " + mode);
        }
    }
}
