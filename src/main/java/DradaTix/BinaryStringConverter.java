package DradaTix;

import java.util.HexFormat;

/** Binary as text: bytes in hex (Snowflake's binary input format), anything else as the formatter writes it. */
class BinaryStringConverter implements TypeConverter {
    private final BindFormatter writer;

    BinaryStringConverter(BindFormatter writer) {
        this.writer = writer;
    }

    @Override
    public Object convert(Object value, Options options) {
        if (value == null)
            return null;
        return value instanceof byte[] ? HexFormat.of().withUpperCase().formatHex((byte[]) value) : writer.format(value);
    }
}
