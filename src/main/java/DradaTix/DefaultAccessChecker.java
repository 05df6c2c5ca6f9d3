/*
 * Checks each request against the user name given at construction.
 */
package DradaTix;

/** Allows the requests of one user, the owner. */
final class DefaultAccessChecker implements AccessChecker {
    private final String owner;

    public DefaultAccessChecker(String owner) {
        this.owner = owner;
    }

    @Override
    public AccessResult check(RequestContext context) {
        // A null context is refused; otherwise the user must equal the owner, ignoring case.
        return context != null && StringUtils.equalsIgnoreCase(owner, context.getUser()) ? AccessResult.YES : AccessResult.NO;
    }
}
