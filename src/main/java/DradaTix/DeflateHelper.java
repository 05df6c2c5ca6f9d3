package DradaTix;

import java.io.ByteArrayOutputStream;

/**
 * Deflater with buffered output. This class can deflate incoming byte arrays into output buffer which can be accessed when required. It
 * also provides helpers to strip or append the trailing sync marker.
 *
 */
class DeflateHelper {
    /**
     * Four-byte tail that pack appends and unpack strips: pack({1,2}) gives
     * {1,2,0x00,0x00,0xff,0xff}, and unpack turns that back into {1,2}.
     */
    private final static byte[] syncMarker = { 0x00, 0x00, (byte) 0xff, (byte) 0xff };
    private ByteArrayOutputStream   buffer         = null;
    private DeflaterStream deflaterStream = null;

    public DeflateHelper() {
        buffer = new ByteArrayOutputStream();
        deflaterStream = new DeflaterStream(buffer);

    }

    /**
     * Deflate the specified byte array.
     *
     * @param in
     *            - input byte array
     * @param idx
     *            - starting index (0-based) where from the deflation should happen
     * @param len
     *            - number of bytes to consider for deflation
     * @param lastPacket
     *            - is it the last packet to be deflated
     * @return the deflated output
     */
    public byte[] deflate(final byte[] in, final int idx, final int len, final boolean lastPacket) {
        try {
            deflaterStream.write(in, idx, len);
            if (lastPacket) {
                deflaterStream.close();
            } else {
                deflaterStream.flush();
            }
            final byte[] out = buffer.toByteArray();
            // Emptying the buffer makes each call return only this call's bytes; without it every
            // result would repeat all earlier output.
            buffer.reset();
            return out;

        } catch (final Exception ex) {
            // Any failure, checked or unchecked, surfaces as a DriverException with code 0.
            throw new DriverException(0, "Failed to compress the data: " + StringUtils.getErrorMessage(ex));
        }

    }

    /**
     * Unpack the byte array: removes the trailing "0x00 0x00 0xff 0xff" marker if present, otherwise appends a single 0x00 byte.
     *
     * @param glued
     *            - the byte array to un-pack
     * @return the unpacked byte array, or the input itself when it is null or empty
     */
    public static byte[] unpack(final byte[] glued) {
        byte[] out = null;
        if (glued != null && glued.length != 0) {
            if (CodecUtil.endsWith(glued, syncMarker)) {
                out = CodecUtil.subArray(glued, 0, glued.length - syncMarker.length);
            } else {
                // Without the marker one 0x00 byte is added, so {1,2} becomes {1,2,0}.
                out = new byte[glued.length + 1];
                System.arraycopy(glued, 0, out, 0, glued.length);
                out[glued.length] = 0x00;
            }
        } else {
            // Null and empty input come back as the same instance.
            out = glued;
        }
        return out;
    }

    /**
     * Append the "0x00 0x00 0xff 0xff" marker at the end of the provided array if it doesn't exist.
     *
     * @param src
     *            - the byte array at which the marker has to be appended
     * @return the byte array after appending "0x00 0x00 0xff 0xff" at the end of the provided array
     */
    public static byte[] pack(final byte[] src) {
        byte[] out = null;
        if (src != null && !CodecUtil.endsWith(src, syncMarker)) {
            out = new byte[src.length + syncMarker.length];
            System.arraycopy(src, 0, out, 0, src.length);
            System.arraycopy(syncMarker, 0, out, src.length, syncMarker.length);
        } else {
            // Null, or an array already ending in the marker, is returned as is, so packing twice
            // adds the marker once.
            out = src;
        }
        return out;
    }
}
