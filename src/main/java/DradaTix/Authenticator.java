package DradaTix;

/** A sign-in step run on a connection's properties. */
public interface Authenticator {
    void authenticate(ConnectionInfo info) throws FunctionException;

    /**
     * Both defaults return null until an implementation overrides them.
     */
    default String getName() {
        return null;
    }

    default String getAuthMode() {
        return null;
    }
}
