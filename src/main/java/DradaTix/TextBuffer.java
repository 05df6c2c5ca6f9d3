package DradaTix;

/**
 * A reusable text buffer.
 */
public class TextBuffer {

    private final StringBuilder text = new StringBuilder();

    public TextBuffer append(Object value) {
        text.append(value instanceof byte[] ? StringUtils.fromBytes((byte[]) value) : value);
        return this;
    }

    /** Appends a key and its value. */
    public void add(String key, String value) {
        text.append(key).append(value);
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        reset();
        text.append(value);
    }

    public void setText(String value, int length) {
        setText(value.substring(0, length));
    }

    public void reset() {
        text.setLength(0);
    }

    public void ensureCapacity(int capacity) {
        text.ensureCapacity(capacity);
    }

    public boolean equalsText(String value) {
        return text.toString().equalsIgnoreCase(value);
    }

    public static int compare(String a, String b) {
        return a.compareTo(b);
    }

    public static int compareIgnoreCase(String a, String b) {
        return a.compareToIgnoreCase(b);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
