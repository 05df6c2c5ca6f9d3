/*
 * Models an AND or OR predicate over two operands and, during analysis, folds the conditions found
 * on its operands into a condition of its own. analyze lets the base class run first and then
 * reads the left and right conditions. When both exist, combine merges them, mapping And to
 * Conditions.and and Or to Conditions.or. When only one exists, it is kept only if it already
 * decides the result, which is FALSE under And or TRUE under Or. Evidence is merged the same way
 * as conditions, and the optional source supplies the catalog.
 */
package DradaTix;

/**
 * LogicalExpression represents a logical expression such as AND or OR.
 */
public class LogicalExpression
    extends BinaryPredicate
    implements ExpressionEntity
{
    /**
     * When true, isConstant reports true even if the base class does not.
     */
    private boolean constantTrue;
    /**
     * May be null, in which case hasSource defers to the base class and getCatalog returns null.
     */
    private InformationSchemaQueryBuilder source;

    /**
     * Creates a new logical expression instance.
     *
     * @param expression logical expression
     * @param entity enclosing entity
     * @param source source parameter
     */
    public LogicalExpression(
        final LogicalNode expression,
        final ExpressionEntity entity,
        final InformationSchemaQueryBuilder source,
        final boolean constantTrue)
    {
        super("LOGICAL", entity, expression);
        this.source = source;
        this.constantTrue = constantTrue;
    }

    /**
     * @see ExpressionEntity#getSource()
     */
    @Override
    public InformationSchemaQueryBuilder getSource()
    {
        return source;
    }

    /**
     * Returns operator.
     *
     * @return operator
     */
    public LogicalOperator getOperator()
    {
        return getExpression().getOperator();
    }

    /**
     * @see BinaryPredicate#analyze(AnalysisContext)
     */
    @Override
    public void analyze(final AnalysisContext context)
        throws Exception
    {
        super.analyze(context);
        Condition leftCondition = getLeft().getCondition();
        Condition rightCondition = getRight().getCondition();
        if (leftCondition != null || rightCondition != null)
        {
            if (leftCondition != null && rightCondition != null)
            {
                setCondition(combine(leftCondition, rightCondition));
            }
            else
            {
                Condition condition =
                    leftCondition != null ?
                        leftCondition :
                        rightCondition;
                // A lone known side decides the whole expression only when it is the absorbing
                // value. For example, x AND FALSE is FALSE whatever x is, while x AND TRUE still
                // depends on x, so no condition is set in that case.
                if ((getOperator() == LogicalOperator.And && condition.equals(Conditions.FALSE))
                    ||
                        (getOperator() == LogicalOperator.Or && condition.equals(Conditions.TRUE)))
                {
                    setCondition(condition);
                }
            }
        }
    }

    /**
     * @see BinaryPredicate#combine(Condition, Condition)
     */
    @Override
    protected Condition combine(final Condition leftCondition, final Condition rightCondition)
    {
        if (getOperator() == LogicalOperator.And)
        {
            return Conditions.and(leftCondition, rightCondition);
        }
        else if (getOperator() == LogicalOperator.Or)
        {
            return Conditions.or(leftCondition, rightCondition);
        }
        // Any operator other than And or Or fails the verification, and UNKNOWN is returned if
        // control passes it.
        Checks.verify(false, "Not expected logical operator " + getOperator());
        return Conditions.UNKNOWN;
    }

    /**
     * @see BinaryPredicate#combineEvidence(Condition, Condition)
     */
    @Override
    protected Condition combineEvidence(final Condition leftEvidence, final Condition rightEvidence)
    {
        return combine(leftEvidence, rightEvidence);
    }

    /**
     * @see BinaryPredicate#isConstant()
     */
    @Override
    public boolean isConstant()
    {
        return super.isConstant() || constantTrue;
    }

    /**
     * @see BinaryPredicate#isPredicate()
     */
    @Override
    public boolean isPredicate()
    {
        return true; // logical expression is always a predicate
    }

    /**
     * @see BinaryPredicate#hasSource()
     */
    @Override
    public boolean hasSource()
    {
        return
            source != null || super.hasSource();
    }

    /**
     * Returns catalog.
     *
     * @return catalog
     */
    @Override
    public String getCatalog()
    {
        return (source == null
            ?
                null
                :
                source.getCatalog());
    }
}
