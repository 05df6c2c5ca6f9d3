/*
 * An SQLException whose shorter constructors default the SQLState to HY000 and the vendor code to
 * 0.
 */
package DradaTix;

import java.sql.SQLException;

public class SqlStateException extends SQLException {

    public SqlStateException(String reason) {
        this(reason, 0);
    }

    public SqlStateException(String reason, int vendorCode) {
        this(reason, "HY000", vendorCode);
    }

    public SqlStateException(String reason, String SQLState, int vendorCode) {
        super(reason, SQLState, vendorCode);
    }
}
