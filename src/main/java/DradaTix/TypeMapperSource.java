package DradaTix;

/** The dialect whose type names a type mapper gives. */
public class TypeMapperSource {
    final SqlDialect dialect;

    private TypeMapperSource(SqlDialect dialect) { this.dialect = dialect; }

    public static TypeMapperSource sourceOf(SqlDialect dialect) { return new TypeMapperSource(dialect); }
}
