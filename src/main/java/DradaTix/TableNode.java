package DradaTix;

/** A table used as a value: a row of its columns, which the service gives as text (an OBJECT). */
public class TableNode extends BaseExpression {
    public TableNode(String name, String alias) {
        super(name, alias);
    }
}
