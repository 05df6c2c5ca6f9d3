package DradaTix;

/**
 * Maps Expression objects to produce selected columns.
 *
 */
public class ExpressionColumnMap extends ColumnResolver
{
    private ColumnMetadata[] columns;
    private ColumnCollection<BaseExpression> expressions;

    /**
     * Maps Expression objects to given ColumnMetadata objects.
     */
    public ExpressionColumnMap(
        final ColumnCollection<BaseExpression>expressions,
        final ColumnMetadata[] columns)
    {
        this.expressions = expressions;
        this.columns = columns;
    }

    /**
     * @see ColumnResolver#resolve(
     *  QualifiedName, BaseExpression)
     */
    @Override
    public ColumnMetadata resolve(
        final QualifiedName qualifier,
        final BaseExpression expression) throws Exception
    {
        int position = expressions.indexOf(expression);
        if(position > -1)
        {
            return (columns[position]);
        }
        return null;
    }
}
