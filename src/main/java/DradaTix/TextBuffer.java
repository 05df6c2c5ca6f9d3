/*
 * Accumulates text in a StringBuilder. Byte arrays go through a streaming UTF-8 decoder that
 * appends into the same builder, and any other value is appended as its string form. reset clears
 * both the text and the decoder state, and setText resets before appending.
 */
package DradaTix;

/**
 * A reusable text buffer.
 */
public class TextBuffer {

    private final StringBuilder text = new StringBuilder();
    // byte chunks are one UTF-8 stream: a character split between two chunks is kept whole
    private final StreamTextDecoder decoder = new StreamTextDecoder(64, "utf-8", "\uFFFD", (c, off, n) -> text.append(c, off, n));

    public TextBuffer append(Object value) {
        if (!(value instanceof byte[])) {
            text.append(value);
        } else try {
            // Decoding errors are rethrown as IllegalStateException.
            decoder.decodeBytes((byte[]) value, 0, ((byte[]) value).length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Appends a key and its value. */
    public void add(String key, String value) {
        // No separator is added: add("a", "1") appends "a1".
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
        // This keeps the first length characters, and substring throws when length exceeds the
        // value's length.
        setText(value.substring(0, length));
    }

    public void reset() {
        text.setLength(0);
        decoder.reset();
    }

    public void ensureCapacity(int capacity) {
        text.ensureCapacity(capacity);
    }

    public boolean equalsText(String value) {
        // The comparison ignores case, unlike compare, which is case-sensitive.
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
