package DradaTix;

/** Reads rows from a data source for the calls of a query. */
interface SourceParser {
    ResultSet2 createCursor(FunctionNode node, boolean describeOnly) throws Exception;
}
