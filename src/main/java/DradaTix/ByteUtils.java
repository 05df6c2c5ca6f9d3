package DradaTix;

public final class ByteUtils {
    /** Copies src into the start of dst, as much as fits. */
    public static void copy(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }
}
