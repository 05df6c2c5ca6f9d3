package DradaTix;

/** Builds the result column metadata of a SELECT list expression. */
public abstract class MetadataBuilder {
    public abstract ColumnMetadata buildMetadata(InformationSchemaQueryBuilder currentExpr, BaseExpression expr) throws Exception;
}
