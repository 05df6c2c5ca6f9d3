package DradaTix;

/** Leaves the value as it is. */
class DefaultTypeConverter implements TypeConverter {
    @Override
    public Object convert(Object value, Options options) {
        return value;
    }
}
