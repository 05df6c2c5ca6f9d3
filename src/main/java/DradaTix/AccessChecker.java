package DradaTix;

/** Decides whether a request may go on. */
interface AccessChecker {
    AccessResult check(RequestContext context) throws Exception;
}
