package DradaTix;

/** Keys of the driver's configuration settings. */
public enum ConfigKey {
    /** Comparison operators of the data source's dialect, allowed in pushed-down SQL. */
    SQLDialectCustomCompareOp,
    /** Bytes read from an HTTP answer at a time. */
    HttpInBufferSize,
    /** The source function that evaluates the functions of a query, when the source resolves them. */
    SourceResolvesFunctions
}
