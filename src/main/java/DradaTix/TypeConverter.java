package DradaTix;

/** Converts a source column's value for the target column it is replicated to. */
interface TypeConverter {
    Object convert(Object value, Options options) throws Exception;
}
