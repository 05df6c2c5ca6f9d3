package DradaTix;

/** A named expression: a column, a function call, a value, with an optional alias. */
public abstract class BaseExpression extends ExpressionNode {
    private String alias;

    protected BaseExpression(String name, String alias) {
        setName(name);
        this.alias = alias;
    }

    public String getAlias() { return alias; }

    public boolean hasAlias() { return !StringUtils.isNullOrEmpty(alias); }

    /** The name a result column of this expression gets: the alias, else the name. */
    public String getLabel() { return hasAlias() ? alias : getName(); }

    public boolean isParameter() { return false; }

    public Expression getExpression() { return null; }

    public InformationSchemaQueryBuilder getTable() { return null; }

    /** The name with its table's prefix, if any. */
    public String getFullName() { return getTable() == null ? getName() : getTable().getPrefix() + getName(); }
}
