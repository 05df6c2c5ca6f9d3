/*
 * Base for passes over parsed queries, linked to a parent visitor and holding a given error list;
 * both hooks do nothing unless overridden.
 */
package DradaTix;

import java.util.List;

/** A pass over parsed queries; errors are collected, not thrown. */
public abstract class QueryVisitor {
    protected final QueryVisitor parent;
    protected final List<Exception> errors;

    protected QueryVisitor(QueryVisitor parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    public void visit(SqlStatement statement, DatabaseMetadata metadata, QueryContext connection) throws Exception {
    }

    public void process(QueryNode node, VisitorContext vc, ParserContext pc) throws Exception {
    }
}
