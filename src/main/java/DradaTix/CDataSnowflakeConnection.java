/*
 * A connection whose base is given a fixed JDBC driver class name.
 */
package DradaTix;

public class CDataSnowflakeConnection extends JdbcConnectionBase {
    public CDataSnowflakeConnection(SessionProperties properties) {
        super(properties, "cdata.jdbc.snowflake.SnowflakeDriver");
    }
}
