/*
 * Adds nothing to its base class; the constructor only passes the connection on.
 */
package DradaTix;

public class DriverSupport extends DriverBase {
    public DriverSupport(BaseConnection connection) {
        super(connection);
    }
}
