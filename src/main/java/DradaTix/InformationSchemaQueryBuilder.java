package DradaTix;

/**
 * A table reference: a named table, a subquery or a nested join, with an alias,
 * CROSS APPLY functions, PIVOT/UNPIVOT, SAMPLE and the join to the next table.
 */
public class InformationSchemaQueryBuilder extends SqlNode implements Scope {
    private String catalog, schema, name, alias;
    JoinSource join;
    private InformationSchemaQueryBuilder reference;
    private SelectStatement subquery;
    private Pivot pivot, unpivot;
    private LateralEntry lateral;
    private SampleClause sample;
    private ExpressionList arguments;
    private String collation;
    /**
     * Names are quoted in the default style until setQuoteStyle is called.
     */
    private NameQuoter quoteStyle = NameQuoter.DEFAULT;

    InformationSchemaQueryBuilder() {
    }

    public InformationSchemaQueryBuilder(String name) {
        this.name = name;
    }

    /** A builder that renders names with its quote style. */
    public static InformationSchemaQueryBuilder create() {
        // All parts stay null until set.
        return new InformationSchemaQueryBuilder();
    }

    /** Reads a dotted name. */
    public static InformationSchemaQueryBuilder parse(String name) throws Exception {
        return NameParser.parse(new RawName(name), null);
    }

    /**
     * Any part may be null; render and getFullName skip null or empty parts.
     */
    public static Builder create(String catalog, String schema, String name) {
        Builder b = new Builder();
        b.table.catalog = catalog;
        b.table.schema = schema;
        b.table.name = name;
        return b;
    }

    /** The scope of a catalog: catalog.*. */
    public static Builder forCatalog(String catalog) {
        // Only the catalog is set, so the full name is just the catalog.
        return create(catalog, null, null);
    }

    public static Builder named(String name) {
        return create(null, null, name);
    }

    /** A parenthesized nested join. */
    public static Builder nest(InformationSchemaQueryBuilder reference) {
        // No name of its own; the nested reference carries the tables.
        return new Builder().with(reference);
    }

    public void setQuoteStyle(NameQuoter quoteStyle) { this.quoteStyle = quoteStyle; }

    /** The catalog, schema and name that are set, each quoted, joined by dots. */
    public String render(InformationSchemaQueryBuilder n) {
        // Uses this instance's quote style with n's parts.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { n.catalog, n.schema, n.name })
            if (!StringUtils.isNullOrEmpty(part))
                sb.append(sb.length() > 0 ? "." : "").append(quoteStyle.quote(part));
        return sb.toString();
    }

    public boolean hasCollation() { return collation != null; }

    public String getCollation() { return collation; }

    public static Builder of(String database, String schema, String name) {
        // database fills the catalog.
        return create(database, schema, name);
    }

    /** A subquery used as a table. */
    public static Builder of(SelectStatement subquery) {
        return new Builder().with(subquery);
    }

    public String getCatalog() { return catalog; }

    /** catalog.schema.name, of the parts that are set. */
    public String getFullName() {
        // Unquoted, unlike render: "db", null, "t" gives "db.t", not "db..t".
        return String.join(".", java.util.Arrays.stream(new String[] {catalog, schema, name}).filter(p -> !StringUtils.isNullOrEmpty(p)).toArray(String[]::new));
    }

    public String getDatabase() { return catalog; }

    /** The name columns of this table are qualified with: the alias, else the name. */
    public String getReferenceName() { return hasAlias() ? alias : name; }

    public String getSchema() { return schema; }

    public String getName() { return name; }

    public String getAlias() { return alias; }

    public boolean hasAlias() { return !StringUtils.isNullOrEmpty(alias); }

    /** The qualifier columns of this table are written with. */
    public String getPrefix() { return (hasAlias() ? alias : name) + "."; }

    public JoinSource getJoin() { return join; }

    public InformationSchemaQueryBuilder getReference() { return reference; }

    public SelectStatement getSubquery() { return subquery; }

    public Pivot getPivot() { return pivot; }

    public Pivot getUnpivot() { return unpivot; }

    public LateralEntry getLateral() { return lateral; }

    public SampleClause getSample() { return sample; }

    /** Whether this is a table function call, name(arguments). */
    public boolean isTableFunction() { return arguments != null; }

    public ExpressionList getArgumentList() { return arguments; }

    public boolean hasCrossApply() { return lateral != null; }

    /**
     * A subquery alone does not make the table composite.
     */
    public boolean isComposite() { return join != null || reference != null; }

    public static class Builder {
        /**
         * Every call writes into this one instance, which build returns, so calls made after build
         * change tables already built.
         */
        private final InformationSchemaQueryBuilder table = new InformationSchemaQueryBuilder();
        private String column;

        /** The column the query made by toQuery selects. */
        public Builder filter(String column) { this.column = column; return this; }

        /** SELECT the filter column (or *) FROM the table. */
        public SelectStatement toQuery() {
            SelectStatement query = new SelectStatement();
            query.setFrom(table);
            // Without a filter column the select list stays empty.
            if (column != null)
                query.getColumns().add(new ColumnReference(table, column));
            return query;
        }

        public Builder alias(String alias) { table.alias = alias; return this; }

        /**
         * Same as alias.
         */
        public Builder withAlias(String alias) { return alias(alias); }

        public Builder with(JoinSource join) { table.join = join; return this; }

        public Builder with(InformationSchemaQueryBuilder reference) { table.reference = reference; return this; }

        public Builder with(SelectStatement subquery) { table.subquery = subquery; return this; }

        public Builder with(Pivot pivot) {
            // The unpivot flag decides the slot; null goes to the pivot slot and clears it.
            if (pivot != null && pivot.unpivot)
                table.unpivot = pivot;
            else
                table.pivot = pivot;
            return this;
        }

        public Builder with(LateralEntry lateral) { table.lateral = lateral; return this; }

        public Builder with(SampleClause sample) { table.sample = sample; return this; }

        /** Makes the table a table function called with these arguments. */
        public Builder arguments(ExpressionList arguments) { table.arguments = arguments; return this; }

        /**
         * The same instance on every call.
         */
        public InformationSchemaQueryBuilder build() { return table; }

        /** The name built, as a dotted qualified name. */
        public InformationSchemaQueryBuilder getQualifiedName() { return table; }
    }
}
