package DradaTix;

/**
 * Column sizes, precisions and scales of the JDBC types, within the limits the connection sets
 * (properties MaxStringLength, MaxBinaryLength, DefaultBinaryLength, NumericPrecision, BooleanSize,
 * DateSize, TimeSize, TimestampSize; -1 when not set).
 */
public abstract class TypeLimits {
    protected static TypeLimits instance;

    protected final RequestConfig config;
    protected final int maxBinaryLength, defaultBinaryLength, numericPrecision, booleanSize, dateSize, timeSize, timestampSize;

    public TypeLimits(RequestConfig config) {
        this.config = config;
        maxBinaryLength = setting("MaxBinaryLength");
        defaultBinaryLength = setting("DefaultBinaryLength");
        numericPrecision = setting("NumericPrecision");
        booleanSize = setting("BooleanSize");
        dateSize = setting("DateSize");
        timeSize = setting("TimeSize");
        timestampSize = setting("TimestampSize");
    }

    private int setting(String name) {
        return config == null ? -1 : config.getInt(name, -1);
    }

    /** The longest string a column may hold, or -1 for no limit. */
    public int getMaxStringLength() {
        return setting("MaxStringLength");
    }

    public abstract int getColumnSize(int typeCode, int length, int scale, String format, boolean truncateAllowed);

    protected abstract int getDefaultPrecision(int typeCode);

    protected abstract int getDefaultScale(int typeCode);
}
