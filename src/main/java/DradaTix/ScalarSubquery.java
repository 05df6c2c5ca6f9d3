package DradaTix;

import java.util.List;

class ScalarSubquery
extends SubqueryBase
{

  public ScalarSubquery(boolean scalarOnly, List<SelectField> fields, SelectStatement querySpecification,
  String plainSQL, SelectStatement queryExpression, boolean allAttributes, QueryParams queryParams, EvalContext ctx)
  throws Exception
  {
    super(fields, querySpecification, plainSQL, queryExpression, allAttributes, queryParams, ctx);
    this.scalarOnly = scalarOnly;
    // Captured at construction; createRowSource uses this instead of the depth passed to it.
    savedDepth = ctx.getDepth();
  }

  @Override
  protected SubqueryBase createSubquery(SelectStatement querySpecification, String plainSQL, SelectStatement queryExpression,
  boolean allAttributes, QueryParams queryParams, EvalContext ctx)
  throws Exception
  {
    return new ScalarSubquery(scalarOnly, getFields(), querySpecification, plainSQL, queryExpression, allAttributes, queryParams, ctx);
  }

  @Override
  protected SqlValue evaluateScalar(ResultSet2 rs)
  throws Exception
  {
    SqlValue value;
    ColumnMetadata col = rs.getMetaData()[0];
    // No row gives ScalarValues.EMPTY. Metadata is 0-based, but getValue takes column 1.
    value = rs.next() ? (SqlValue) (new ScalarValue(rs.getValue(1, col.getType()), col.getType(), getContext().getOptions())) : ScalarValues.EMPTY;
    // A second successful next() means more than one row. The error includes the generated SQL.
    if(rs.next())
      throw ErrorFactory.wrap(new SnowflakeException("Cardinality violation: scalar sub-query returns more than one row. " + SqlGenerator.getInstance().generate(getStatement())));
    // Built once, from the first column's metadata.
    if(cache == null)
      cache = createRowBlock(-1, col);
    return value;
  }

  @Override
  public boolean isScalarOnly()
  {
    return scalarOnly;
  }

  @Override
  protected RowBlock fetchRows(int offset, int limit)
  throws Exception
  {
    if(isScalarOnly())
      return super.fetchRows(offset, limit);
    if(cache == null)
      try {
        // Depth is forced to 2 only for this execute. finally restores it even if execute throws.
        savedDepth = 2;
        execute(false);
      }
      finally {
        savedDepth = getContext().getDepth();
      }
    // Executes only while cache is null; later calls only slice it.
    return slice(offset, cache);
  }

  @Override
  protected ResultSet2 createRowSource(boolean lateEvaluation, int depth)
  throws Exception
  {
    return super.createRowSource(lateEvaluation, savedDepth);
  }

  private boolean scalarOnly;
  private RowBlock cache;
  private int savedDepth;
}
