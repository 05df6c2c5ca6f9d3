package DradaTix;

/** Writes queries built as syntax trees as SQL text. */
public class SqlQueryBuilder {
    public String build(SelectStatement query) {
        return SqlGenerator.getInstance().generate(query);
    }
}
