package DradaTix;

/**
 * Maps Expression objects to produce selected columns.
 *
 */
public class ExpressionColumnMap extends ColumnResolver
{
    private ColumnMetadata[] columns;
    private ExpressionList<BaseExpression> expressions;

    /**
     * Maps Expression objects to given ColumnMetadata objects.
     */
    public ExpressionColumnMap(
        final ExpressionList<BaseExpression>expressions,
        final ColumnMetadata[] columns)
    {
        this.expressions = expressions;
        this.columns = columns;
    }

    /**
     * @see ColumnResolver#resolve(
     *  InformationSchemaQueryBuilder, BaseExpression)
     */
    @Override
    public ColumnMetadata resolve(
        final InformationSchemaQueryBuilder qualifier,
        final BaseExpression expression) throws Exception
    {
        // The expression at index i maps to columns[i], so both lists must keep the same order and
        // length.
        int position = expressions.indexOf(expression);
        if(position > -1)
        {
            return (columns[position]);
        }
        // An expression not in the list resolves to null instead of failing.
        return null;
    }
}
