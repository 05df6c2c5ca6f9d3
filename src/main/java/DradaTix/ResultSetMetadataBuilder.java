package DradaTix;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Given a query, derive result set column metadata from table schema metadata,
 * or when unable to do so, infer it from the expression.
 */
public class ResultSetMetadataBuilder extends MetadataBuilder
{
    private SelectStatement statement;
    private InformationSchemaQueryBuilder defaultTable;
    private Hashtable<String, ColumnList> caches;
    private ExpressionTypeHelper helper;
    private TypeContext context;
    private boolean fallbackEnabled;

    /**
     * ctor
     * @param session
     * @param statement
     * @param caches : Table schema metadata
     * @param fallbackEnabled
     */
    public ResultSetMetadataBuilder(final SnowflakeSession session, final SelectStatement statement, 
        final Hashtable<String, ColumnList> caches, boolean fallbackEnabled)
    {
        // The statement is dereferenced here, so it must not be null. Unqualified columns fall
        // back to its table.
        this.statement = statement;
        this.caches = caches;
        this.helper = new ExpressionTypeHelper();
        this.defaultTable = statement.getTable();
        // The same caches feed both type inference and column lookup.
        this.context = new StatementTypeContext(session, statement, this.defaultTable, caches);
        this.fallbackEnabled = fallbackEnabled;
    }

    /**
     * build metadata based on the expression tree
     * @param currentExpr
     * @param expr
     * @throws Exception
     */
    @Override
    public ColumnMetadata buildMetadata(final InformationSchemaQueryBuilder currentExpr, final BaseExpression expr) throws Exception
    {
        // Tested in order and the first match wins. Any other node is treated as a column
        // reference and looked up in the table schema, which may yield null.
        if (expr instanceof FunctionNode)
        {
            return buildRowMeta((FunctionNode)expr);
        }
        else if (expr instanceof ValueNode)
        {
            return buildExprMeta((ValueNode)expr);
        }
        else if (expr instanceof StageReferenceNode)
        {
            return buildStageMeta((StageReferenceNode)expr);
        }		
        else if (expr instanceof TableNode)
        {
            return buildTableMeta((TableNode)expr);
        }

        return lookupMeta(currentExpr, expr);
    }

    /**
     * Build result set metadata based on the stage reference expression syntax tree.
     * @param expr
     * @throws Exception
     */

    private ColumnMetadata buildStageMeta(final StageReferenceNode expr) throws Exception
    {
        // Size, element size and dimension all derive from the literal's type code. Scale is
        // always 0, and the column is reported nullable and unsigned.
        Literals val = expr.getLiteral();
        final int sz = TypeSizeHelper.getSize(val.getTypeCode());
        final int elem = TypeSizeHelper.getElementSize(val.getTypeCode(), sz);
        final int dim = TypeSizeHelper.getDimension(val.getTypeCode());

        return new ColumnMetadata(-1,
                                                "",
                                                "",
                                                null,    // table
                                                null,    // alias
                                                expr.getName(),
                                                expr.getLabel(),
                                                val.getTypeCode(),
                                                0, // scale
                                                sz,
                                                elem,
                                                dim,
                                                false,  // identity
                                                false,  // case-sensitive
                                                false,  // money
                                                true,  // nullable
                                                true,   // searchable
                                                false,   // signed
                                                false,   // writeable
                                                null,
                                                null,
                                                null);
    }

    /**
     * Build based on the expression tree node type ValueNode.
     *
     * @param expr
     * @throws Exception
     */
    private ColumnMetadata buildExprMeta(final ValueNode expr) throws Exception
    {
        // use helper routines to construct metadata
        return buildDefaultMeta(expr);
    }

    /**
     * Build result set metadata based on the TableNode
     *
     * @param expr
     * @throws Exception
     */
    private ColumnMetadata buildTableMeta(final TableNode expr) throws Exception
    {
        // use helper routines to construct metadata
        return buildDefaultMeta(expr);
    }

    /**
     * Build result set metadata based on the function expression syntax tree.
     *
     * @param expr
     * @throws Exception
     */
    private ColumnMetadata buildRowMeta(final FunctionNode expr) throws Exception
    {
        // use helper routines to construct metadata
        return buildDefaultMeta( expr );
    }

    /**
     * Use helper to determine expression type and construct appropriate metadata based upon expression type.
     * @param expr
     * @throws Exception
     */
    private ColumnMetadata buildDefaultMeta(final BaseExpression expr) throws Exception
    {
        // The type is inferred by analysis, then resolved against this statement's context.
        // Nullable, searchable and unsigned are fixed rather than inferred.
        final ResolvedType val = helper.analyze(expr).resolve(this.context);

        return new ColumnMetadata(-1,
                                               "",
                                               "",
                                               null,    // table
                                               null,    // alias
                                               expr.getName(),
                                               expr.getLabel(),
                                               SqlTypeMapper.toSqlType(val.type, false),
                                               0, // scale
                                               val.size,
                                               val.elementSize,
                                               val.dimension,
                                               false,  // identity
                                               false,  // case-sensitive
                                               false,  // money
                                               true,  // nullable
                                               true,  // searchable
                                               false,   // signed
                                               false,  // writeable
                                               null,
                                               null,
                                               null);
    }

    /**
     * Try to resolve metadata based on table column reference using table
     * schema metadata.
     *
     * @param expr
     */
    private ColumnMetadata lookupMeta(final InformationSchemaQueryBuilder from, final BaseExpression expr) throws Exception
    {
        // Table precedence is the expression's own qualifier, then the enclosing from item, then
        // the statement's default table.
        InformationSchemaQueryBuilder table = null;
        if (expr.getTable() != null)
        {
            table = this.statement.findTable(expr.getTable().getReferenceName());
        }
        else if (from != null)
        {
            table = this.statement.findTable(from.getReferenceName());
        }
        else
        {
            table = this.defaultTable;
        }

        // An unresolved qualifier or a missing default table gives null metadata.
        if (table == null)
        {
            return null;
        }

        final String tableName = table.getName();

        // lookup schema on table from cache
        ColumnMetadata ret = null;
        // Cache keys must be lower case because the table name is lowered before lookup. A table
        // absent from the cache yields null even with fallback enabled.
        final String key = tableName.toLowerCase();
        if (this.caches.containsKey(key))
        {
            final ColumnList columns = this.caches.get(key);
            final String columnName = expr.getName();

            if (columns != null && columns.getColumn(columnName) != null)
            {
                final ColumnMetadata theCol = columns.getColumn(columnName);

                // Describe mode returns a new column with scale 0, nullable and not searchable,
                // plus type info from the cached column. Otherwise the cached instance itself is
                // returned.
                if (this.statement != null && this.statement.isDescribeMode())
                {
                    ret = new ColumnMetadata(-1,
                                                theCol.getCatalog(),
                                                theCol.getSchema(),
                                                theCol.getTableName(), // table
                                                theCol.getAlias(), // alias
                                                theCol.getName(),   // column name
                                                theCol.getLabel(),   // label
                                                theCol.getType(), // type
                                                0, // scale
                                                theCol.getLength(), // size
                                                theCol.getPrecision(),
                                                theCol.getDimension(),
                                                false,  // identity
                                                false,  // case-sensitive
                                                false,  // money
                                                true,   // nullable
                                                false,  // searchable
                                                false,  // signed
                                                false,  // writeable
                                                null,
                                                null,
                                                ColumnTypeInfo.of(theCol));
                }
                else
                {
                    ret = theCol;
                }
            }
            else if (this.fallbackEnabled)
            {
                // fallback lightweight metadata
                ret = new ColumnMetadata(-1,
                                                "",
                                                "",
                                                tableName,
                                                columnName, // optional alias
                                                Types.VARCHAR, // type
                                                0, // scale
                                                2000, // size
                                                0,
                                                0,
                                                false,  // identity
                                                false,  // case-sensitive
                                                false,  // money
                                                true,   // nullable
                                                true,   // searchable
                                                false,   // signed
                                                false,   // writeable
                                                null,
                                                null,
                                                null);
            }
        }

        // Null means neither the cache nor the fallback produced metadata.
        return ret;
    }
}
