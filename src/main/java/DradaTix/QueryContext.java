package DradaTix;

/** The engine context a query is parsed and run in. */
public class QueryContext {
}
