package DradaTix;

import java.sql.SQLException;

final class DriverUtils {
    private DriverUtils() {
    }

    /** A JDBC error (SQLState HY000) with the message. */
    static SQLException createException(String message) {
        return new SqlStateException(message);
    }
}
