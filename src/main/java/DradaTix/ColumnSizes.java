package DradaTix;

/** Column sizes on a session's connection. */
final class ColumnSizes {
    private ColumnSizes() {
    }

    /** The size, precision and scale a column of the JDBC type gets, given its declared length and scale (null when not declared). */
    static int[] compute(SnowflakeSession session, int typeCode, String length, String scale, boolean truncateAllowed) {
        TypeSizeLimits limits = new TypeSizeLimits(session.getProperties());
        int s = StringUtils.toInt(scale, -1);
        return new int[] {limits.getColumnSize(typeCode, StringUtils.toInt(length, -1), s, null, truncateAllowed),
                limits.getDefaultPrecision(typeCode), s < 0 ? limits.getDefaultScale(typeCode) : s};
    }
}
