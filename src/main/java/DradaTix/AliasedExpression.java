/*
 * Wraps one expression under an alias name with the given type codes, and always reports itself as
 * not flattened.
 */
package DradaTix;

class AliasedExpression extends ExpressionNode {
  public String
    alias;

  AliasedExpression(ExpressionNode expression, String alias, int type, int dataType)  {
    super(expression, null, null, null, type, dataType);
    this.alias = alias;
  } // constructor

  @Override
  public boolean isFlattened() { return false; }

} // class AliasedExpression
