/*
 * Admin principal whose access answers come from a checker built for its owner; the context
 * setters ignore their input, and copies keep only the owner.
 */
package DradaTix;

final class AdminPrincipal extends BasePrincipal {
  /**
   * Field initializers run after super(), so getOwner() already returns the owner here.
   */
  private final AccessChecker checker = new DefaultAccessChecker(getOwner());

  public AdminPrincipal(String owner) {
    super("admin", owner);
  }

  @Override
  public void setContextValue(int contextValue) {
    return;
  }

  @Override
  public void setContext(RequestContext context) {
    return;
  }

  @Override
  public boolean isAllowed(RequestContext context) throws Exception {
    return checker.check(context) == AccessResult.YES;
  }

  @Override
  public BasePrincipal copy() {
    return new AdminPrincipal(getOwner());
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
