package DradaTix;

import java.util.Map;

/** Authenticates a MySQL login outside the server and returns its security context. */
interface ServerAuthenticator {
    /**
     * The one-element arrays and the error builder carry the results back, since nothing is
     * returned.
     */
    void authenticate(String host, String user, String password, boolean[] authenticated, StringBuilder error,
            SecurityContext[] context, Map<String, String> properties);
}
