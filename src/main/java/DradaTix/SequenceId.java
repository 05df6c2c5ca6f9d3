package DradaTix;

/** The sequence id of a MySQL reply packet. */
final class SequenceId {
    final byte value;

    private SequenceId(byte value) {
        this.value = value;
    }

    /** The id of the packet that answers the packet with the given id. */
    public static SequenceId of(byte received) {
        // The addition wraps as a byte: 127 gives -128 and -1 gives 0, so ids run modulo 256.
        return new SequenceId((byte) (received + 1));
    }
}
