package DradaTix;

/** What expression types are resolved against: the columns of the statement's tables. */
public interface TypeContext {
    /** The column of the table (the statement's default table when null), or null when it is not known. */
    ColumnMetadata findColumn(InformationSchemaQueryBuilder table, String name) throws Exception;

    /** The size of text whose size is not known. */
    int getDefaultSize();
}
