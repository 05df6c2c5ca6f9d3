package DradaTix;

/**
 * Rewrites references to the DATENAME function as follows:
 * <ul>
 * <li>
 *  DATENAME(day, DATE '2018-10-09') becomes 
 *    DAYNAME(DATE '2018-10-09').
 * </li>
 * <li>
 *  DATENAME(month, DATE '2018-10-09') becomes 
 *    MONTHNAME(DATE '2018-10-09').
 * </li>
 * <li>
 *  DATENAME(other, DATE '2018-10-09') becomes DATE_PART(other, DATE '2018-10-09')
 * </li>
 * </ul>
 *
 */
class DatePartRewriter
    extends NameFilter
{
    /**
     * Constructs the filter for the DATENAME function.
     */
    public DatePartRewriter()
    {
        setPattern("DATENAME");
    }

    /**
     * @see NameFilter#rewrite(BaseExpression)
     */
    @Override
    public Expression rewrite(BaseExpression expr) throws Exception
    {
        if (matches(expr))
        {
            ExpressionList parms = ((FunctionNode)expr).getArguments();
            // Only the two-argument form with a bare identifier as the part is rewritten. Anything
            // else goes to the parent filter unchanged.
            if (parms.size() == 2 && parms.get(0) instanceof IdentifierNode)
            {
		String part = ((IdentifierNode)(parms.get(0))).getName();
		if ( StringUtils.equalsIgnoreCase(part,"day") )
		{
			// This removes the part from the original argument list, leaving only the date
			// argument for DAYNAME.
			parms.removeAt(0);
            		// The alias is carried over so the rewritten call keeps its output name.
            		if (expr.hasAlias())
            		{
                		return new FunctionNode(
                    			"DAYNAME", expr.getAlias(), parms);
            		}
            		else
            		{
                		return new FunctionNode("DAYNAME", parms);
            		}
		}
		else
		if ( StringUtils.equalsIgnoreCase(part,"month") )
		{
			parms.removeAt(0);
            		if (expr.hasAlias())
            		{
                		return new FunctionNode(
                    			"MONTHNAME", expr.getAlias(), parms);
            		}
            		else
            		{
                		return new FunctionNode("MONTHNAME", parms);
            		}
		}
		else
		{
			// Any other part keeps both arguments, so DATE_PART receives the part identifier
			// first.
			if (expr.hasAlias())
			{
				return new FunctionNode(
					"DATE_PART", expr.getAlias(), parms);
			}
			else
			{
				return new FunctionNode("DATE_PART",parms);
			}
		}
            }
        }
        return super.rewrite(expr);
    }
}
