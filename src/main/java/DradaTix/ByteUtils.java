package DradaTix;

import java.util.Arrays;

public final class ByteUtils {
    /** Copies octal digits right-aligned into a header field: '0'-padded, the last byte left NUL. */
    public static void copy(byte[] src, byte[] dst) {
        int width = dst.length - 1, n = Math.min(src.length, width);
        Arrays.fill(dst, 0, width - n, (byte) 0x30);
        System.arraycopy(src, src.length - n, dst, width - n, n);
    }
}
