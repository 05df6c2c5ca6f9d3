/*
 * Holds the requesting user's name, which is set once and read through getUser.
 */
package DradaTix;

/** Who makes a request. */
class RequestContext {
    private final String user;

    public RequestContext(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
