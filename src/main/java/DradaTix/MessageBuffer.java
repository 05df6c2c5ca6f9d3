/*
 * Accumulates appended strings in one builder and returns the joined text from toString.
 */
package DradaTix;

/** Collects message text. */
class MessageBuffer {
    private final StringBuilder text = new StringBuilder();
    private int mode;

    MessageBuffer(boolean synchronizedAccess) {
    }

    /** 1 for Japanese locales, else 0. */
    void setMode(int mode) {
        this.mode = mode;
    }

    void append(String s) {
        text.append(s);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
