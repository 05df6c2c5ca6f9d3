package DradaTix;

/** The Snowflake properties of an Arrow result column. */
class ColumnSpec {
    int scale, precision, byteLength, charLength;
    String logicalType;
}
