/*
 * Base of principals with a fixed name and owner. Subclasses decide through isAllowed whether a
 * RequestContext may proceed, take context through setContext or setContextValue, and make copies
 * through copy.
 */
package DradaTix;

/** A named principal owned by a user, deciding which requests it allows. */
abstract class BasePrincipal {
    private final String name;
    private final String owner;

    protected BasePrincipal(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public abstract void setContextValue(int contextValue);

    public abstract void setContext(RequestContext context);

    public abstract boolean isAllowed(RequestContext context) throws Exception;

    public abstract BasePrincipal copy();
}
