/*
 * Hands "*" to BaseExpression as its text, whatever the table; getTable returns the qualifying
 * table given to the constructor.
 */
package DradaTix;

/** * or t.* */
public class Wildcard extends BaseExpression {
    private final InformationSchemaQueryBuilder table;

    public Wildcard(InformationSchemaQueryBuilder table) {
        super("*", null);
        this.table = table;
    }

    @Override
    public InformationSchemaQueryBuilder getTable() { return table; }
}
