/*
 * A contract for expression nodes that are also operands, so a node can be compared and returned
 * as a value. It covers tree editing (children, replaceChild), classification (aggregate,
 * windowed, subquery, parameter, volatile, side effects), the stages of binding, initializing,
 * evaluating and resolving against contexts, and description as a result column.
 */
package DradaTix;

import java.util.List;

/** An expression that is bound, evaluated to an operand and described as a column. */
public interface EvaluableExpression extends Expression, Operand {
    /**
     * Redeclared without a body, which removes Expression's default of false; every implementer
     * must decide constancy itself.
     */
    @Override
    boolean isConstant();

    boolean refersToAny(List<Object> keys);

    Expression getComparator();

    void replaceChild(EvaluableExpression oldChild, EvaluableExpression newChild);

    boolean isAggregate();

    boolean isWindowed();

    boolean isSubquery();

    boolean isParameter();

    void bind(BindContext context);

    void initialize(CompareContext context) throws Exception;

    /**
     * Evaluation can run subqueries through the context's connection, so it may throw any
     * exception.
     */
    Operand evaluate(EvalContext context) throws Exception;

    Operand resolve(EvalContext context) throws Exception;

    void attach(Object obj);

    void detach(Object obj);

    int getTypeCode();

    List<EvaluableExpression> getChildren();

    String getTableName();

    String getSelectName();

    int getSortIndex();

    void setSortIndex(int sortIndex);

    void setColumnIndex(int columnIndex);

    int getMaxLength();

    /**
     * The column index is the output position, and the child index selects a sub-column.
     */
    ColumnMetadata describeColumn(int columnIndex, int childIndex);

    boolean isEquivalent(Expression other, CompareContext context) throws Exception;

    Operand getConstantValue();

    boolean isVolatile();

    boolean hasSideEffects();

    void validate() throws Exception;
}
