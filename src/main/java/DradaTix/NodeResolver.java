package DradaTix;

import java.util.List;

/** Binds the columns of a query node to its tables. */
class NodeResolver extends ColumnBinder {
    NodeResolver(QueryVisitor visitor, List<Exception> errors, VisitorContext vc, ParserContext pc) {
        super(visitor, errors, null, null);
    }

    void resolve(QueryNode node) throws Exception {
        bind((SelectStatement) node);
    }
}
