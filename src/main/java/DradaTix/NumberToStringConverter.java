package DradaTix;

/** A number (or boolean) as the formatter writes it. */
class NumberToStringConverter implements TypeConverter {
    private final BindFormatter formatter;

    NumberToStringConverter(BindFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public Object convert(Object value, Options options) {
        return value == null ? null : formatter.format(value);
    }
}
