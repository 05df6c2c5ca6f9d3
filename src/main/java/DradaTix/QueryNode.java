package DradaTix;

/**
 * A node in a query tree. setLevel and getLevel track its depth, and appendTo writes its SQL text
 * into a buffer.
 */
public interface QueryNode extends Node
{
    /**
     * Return the {@link InformationSchemaQueryBuilder} of this node.
     * 
     * @return The <code>InformationSchemaQueryBuilder</code> of this node
     */
    public InformationSchemaQueryBuilder getQueryBuilder();

    /**
     * Sets the {@link InformationSchemaQueryBuilder} of this node.
     * 
     * @param queryBuilder
     *            The InformationSchemaQueryBuilder to set
     */
    public void setQueryBuilder(InformationSchemaQueryBuilder queryBuilder);

    /**
     * Get the name of this node
     * 
     * @return the node name
     */
    public String getName();

    /** The select list. */
    public ExpressionList getColumns();

    /**
     * Return the where Expression applied to this node.
     * 
     * @return the where expression
     */
    public Expression getWhere();

    /**
     * Return the having Expression applied to this node.
     * 
     * @return the having expression
     */
    public Expression getHaving();

    /**
     * @return whether the query is distinct
     */
    public boolean isDistinct();

    /**
     * Sets the level of this node in the node tree.
     * 
     * @param level
     */
    public void setLevel(int level);

    /**
     * Returns the level of this node in the node tree.
     * 
     * @return
     */
    public int getLevel();

    /**
     * add a column at the given index.
     * 
     * @param index
     * @param column
     */
    public void addColumn(int index, ColumnMetadata column);

    /**
     * Lets a Visitor process this node.
     */
    public void accept(Visitor visitor);

    /**
     * merge another query node here 
     * 
     * @param other
     * @throws Exception
     */
    public void append(QueryNode other) throws Exception;

    /**
     * set the distinct qualifier here
     * 
     * @param distinct
     */
    public void setDistinct(boolean distinct);

    /**
     * return a copy of hereby query node 
     * 
     * @return
     * @throws Exception
     */
    public QueryNode copy() throws Exception;

    /**
     * attach the given scope at the given index.
     * 
     * @param delta
     * @param other
     * @throws Exception
     */
    public QueryNode attach(int delta, Scope other) throws Exception;

    /**
     * The Scope of this node. attach takes another Scope together with an index.
     */
    public Scope getScope();

    /**
     * @return
     */
    public int getCount();

    /**
     * append the sql-query string of this query node to the buffer
     * 
     * @param buffer
     * @return
     * @throws Exception
     */
    public StringBuilder appendTo(StringBuilder buffer) throws Exception;

}
