/*
 * Mutable holder for schedule state with public fields; timeBytes is an eight-byte buffer seeded
 * from a fixed three-byte value, and advance adjusts bytes 4 to 6 of it in place.
 */
package DradaTix;

class ScheduleClock {
    public String prefix = "";
    public String suffix = "";
    public boolean paused = false;
    public boolean stopped = false;
    public long lastTick;
    public long counter;
    public long lastCheck;
    public long offset;
    public String pattern;
    public byte[] timeBytes;

    public ScheduleClock() {
        timeBytes = new byte[8];
        setTimeBytes(new byte[]{0x36, 0x34, 0x34});
    }

    void setTimeBytes(byte[] timeBytes) {
        ByteUtils.copy(timeBytes, this.timeBytes);
    }

    /**
     * sets the lowest bit of each nonzero digit at positions 4 to 6
     */
    void advance() {
        // Example: a byte 0x34 becomes 0x35 and 0x37 stays 0x37; bytes of 0x30 or lower, including
        // zeros, are left untouched.
        if (timeBytes[4] - 0x30 > 0) {
            timeBytes[4] = (byte) (0x30 + ((timeBytes[4] - 0x30) | 1));
        }
        if (timeBytes[5] - 0x30 > 0) {
            timeBytes[5] = (byte) (0x30 + ((timeBytes[5] - 0x30) | 1));
        }
        if (timeBytes[6] - 0x30 > 0) {
            timeBytes[6] = (byte) (0x30 + ((timeBytes[6] - 0x30) | 1));
        }
    }
}
