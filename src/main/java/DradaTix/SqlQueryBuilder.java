package DradaTix;

/** Writes queries built as syntax trees as SQL text. */
public class SqlQueryBuilder {
    public String build(SelectStatement query) {
        return SqlGenerator.getInstance().generate(query);
    }

    public NameQuoter getQuoter() {
        return NameQuoter.DEFAULT;
    }

    /** The table's catalog, schema and name, quoted, joined by dots. */
    public String quoteTableName(InformationSchemaQueryBuilder table) {
        return table.render(table);
    }

    public String quoteQualifiedName(InformationSchemaQueryBuilder name) {
        return name.render(name);
    }

    /** The names of the columns assigned, quoted, separated by commas. */
    public String columnList(ExpressionList columns) {
        StringBuilder sb = new StringBuilder();
        for (Object c : columns)
            sb.append(sb.length() > 0 ? ", " : "").append(getQuoter().quote(((ColumnAssignment) c).getColumn()));
        return sb.toString();
    }
}
