package DradaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class JdbcConnectionFactory {

  /** Pairs of connection class name and driver class name. **/
  private static final String[] KNOWN_DRIVER_CLASSES = new String[] {
      "com.microsoft.sqlserver.jdbc.SQLServerConnection", "com.microsoft.sqlserver.jdbc.SQLServerDriver"
      , "oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver"
      , "oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver"
      , "oracle.jdbc.driver.OracleConnection", "oracle.jdbc.driver.OracleDriver"
      , "oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver"
      , "org.sqlite.Conn", "org.sqlite.JDBC"
      , "cdata.jdbc.mysql.MySQLConnection", "cdata.jdbc.mysql.MySQLDriver"
      , "cdata.jdbc.mariadb.MariaDBConnection", "cdata.jdbc.mariadb.MariaDBDriver"
      , "cdata.jdbc.azuresynapse.AzureSynapseConnection", "cdata.jdbc.azuresynapse.AzureSynapseDriver"
      , "cdata.jdbc.alloydb.AlloyDBConnection", "cdata.jdbc.alloydb.AlloyDBDriver"
      , "cdata.jdbc.singlestore.SingleStoreConnection", "cdata.jdbc.singlestore.SingleStoreDriver"
      , "cdata.jdbc.postgresql.PostgreSQLConnection", "cdata.jdbc.postgresql.PostgreSQLDriver"
      , "cdata.jdbc.redshift.RedshiftConnection", "cdata.jdbc.redshift.RedshiftDriver"
      , "com.ibm.db2.jcc.DB2Connection", "com.ibm.db2.jcc.DB2Driver"
      , "cdata.jdbc.db2.DB2Connection", "cdata.jdbc.db2.DB2Driver"
      , "com.vertica.jdbc.Driver.VerticaConnection", "com.vertica.jdbc.Driver"
      , "sap.jdbc4.sqlanywhere.IConnection", "sap.jdbc4.sqlanywhere.IDriver"
      , "cdata.jdbc.apachekafka.ApacheKafkaConnection", "cdata.jdbc.apachekafka.ApacheKafkaDriver"
      , "cdata.jdbc.dynamics365.Dynamics365Connection", "cdata.jdbc.dynamics365.Dynamics365Driver"
      , "cdata.jdbc.cds.CDSConnection", "cdata.jdbc.cds.CDSDriver"
      , "cdata.jdbc.googlebigquery.GoogleBigQueryConnection", "cdata.jdbc.googlebigquery.GoogleBigQueryDriver"
      , "cdata.jdbc.dynamicscrm.DynamicsCRMConnection", "cdata.jdbc.dynamicscrm.DynamicsCRMDriver"
      , "cdata.jdbc.couchbasesync.CouchbaseSyncConnection", "cdata.jdbc.couchbasesync.CouchbaseSyncDriver"
      , "cdata.jdbc.saphana.SAPHANAConnection", "cdata.jdbc.saphana.SAPHANADriver"
      , "org.apache.derby.jdbc.EmbeddedConnection", "org.apache.derby.jdbc.EmbeddedDriver"
      , "org.apache.derby.impl.jdbc.EmbedConnection", "org.apache.derby.jdbc.EmbeddedDriver"
      , "org.mariadb.jdbc.MariaDbConnection", "org.mariadb.jdbc.Driver"
      , "com.ibm.as400.access.AS400JDBCConnection", "com.ibm.as400.access.AS400JDBCDriver"
  };
  /** Pool of connections. **/
  private Hashtable<String, JdbcConnection> connectionPool = new Hashtable<String, JdbcConnection>();
  /**
   * Event context.
   */
  protected SessionState context = null;

  /**
   * Constructor.
   *
   * @param ctx The context.
   */
  public JdbcConnectionFactory(SessionState ctx) {
    context = ctx;
  }

  /**
   * Gets a connection. If one was previously opened for the same connection
   * string and properties, the same connection will be reused to avoid
   * unnecessary overhead.
   *
   * @param connectionString Connection string.
   * @param connectionProps  Connection properties.
   * @return the connection
   * @throws Exception on error.
   */
  @SuppressWarnings("unchecked")
  public JdbcConnection getConnection(
      String connectionString, Hashtable connectionProps)
      throws Exception {
    String poolKey = buildPoolKey(connectionString, connectionProps);
    // connections are pooled per pool key
    synchronized (connectionPool) {
      if (connectionPool.containsKey(poolKey)) {
        return connectionPool.get(poolKey);
      }

      // connection pool does not have the requested connection
      Hashtable props = new Hashtable();
      for (Object name : connectionProps.keySet())
        props.put(((String) name).toLowerCase(), connectionProps.get(name));
      JdbcConnection conn = createConnectionImpl(
          connectionString, props);
      conn.open();
      // add the connection to the pool
      connectionPool.put(poolKey, conn);
      return conn;
    }
  }

  /**
   * Creates a new connection.
   *
   * @param connectionString Connection string.
   * @param connectionProps  Connection properties.
   * @return the connection
   */
  public JdbcConnection createConnectionImpl(String connectionString, Hashtable connectionProps) {
    SessionProperties sessionProps;
    JdbcConnectionBase jdbcConnection = null;
    String originalConnectionString = null;

    String connString = (String) connectionProps.get("connectionstring");

    if (StringUtils.startsWith(connString, "pooling://", true)) {
      originalConnectionString = connectionString;
      int delim = connString.indexOf("/", "pooling://".length());

      if (delim > -1) {
        connectionString = connString.substring("pooling://".length(),
            delim);
        connString = connString.substring(delim + 1);
      } else {
        connectionString = connString.substring("pooling://".length());
      }

      connectionProps.put("connectionstring", connString);
    }

    sessionProps = new SessionProperties(connectionProps,
        context);

    if (lzd.f(connectionString)) {
      jdbcConnection = new lzd(sessionProps);
    } else if (cyd.c(connectionString)) {
      // ensure that storesuppercaseidentifiers is set in the
      // connection properties
      if (!connectionProps.containsKey("storesuppercaseidentifiers")) {
        connectionProps.put("storesuppercaseidentifiers",
            "true");
        sessionProps = new SessionProperties(connectionProps,
            context);
      }
      jdbcConnection = new cyd(sessionProps, connectionString);
    } else if (nzd.c(connectionString)) {
      jdbcConnection = new nzd(sessionProps);
    } else if (yxd.c(connectionString)) {
      jdbcConnection = new yxd(sessionProps);
    } else if (eyd.e(connectionString)) {
      jdbcConnection = new eyd(sessionProps);
    } else if (dzd.c(connectionString)) {
      jdbcConnection = new dzd(sessionProps);
    } else if (axd.c(connectionString)) {
      jdbcConnection = new axd(sessionProps);
    } else if (jxd.e(connectionString)) {
      jdbcConnection = new jxd(sessionProps);
    } else if (txd.c(connectionString)) {
      jdbcConnection = new txd(sessionProps);
    } else if (jxd.f(connectionString)) {
      jdbcConnection = new jxd(
          sessionProps, true);
    } else if (dwd.c(connectionString)) {
      jdbcConnection = new dwd(sessionProps);
    } else if (lxd.c(connectionString)) {
      jdbcConnection = new lxd(sessionProps);
    } else if (xxd.c(connectionString)) {
      jdbcConnection = new xxd(sessionProps);
    } else if (byd.c(connectionString)) {
      jdbcConnection = new byd(sessionProps);
    } else if (StringUtils.isEqual(connectionString, "cdata.jdbc.snowflake.SnowflakeDriver")) {
      jdbcConnection = new CDataSnowflakeConnection(sessionProps);
    } else if (pzd.e(connectionString)) {
      jdbcConnection = new pzd(sessionProps);
    } else if (rwd.c(connectionString)) {
      jdbcConnection = new rwd(sessionProps);
    } else if (cxd.c(connectionString)) {
      jdbcConnection = new cxd(sessionProps);
    } else if (dxd.c(connectionString)) {
      jdbcConnection = new dxd(sessionProps);
    } else if (gxd.c(connectionString)) {
      jdbcConnection = new gxd(sessionProps);
    } else if (lwd.c(connectionString)) {
      jdbcConnection = new lwd(sessionProps);
    } else if (exd.c(connectionString)) {
      jdbcConnection = new exd(sessionProps);
    } else if (xwd.c(connectionString)) {
      jdbcConnection = new xwd(sessionProps);
    } else if (zzd.c(connectionString)) {
      jdbcConnection = new zzd(sessionProps);
    } else if (hzd.c(connectionString)) {
      jdbcConnection = new hzd(sessionProps);
    } else if (qwd.c(connectionString)) {
      jdbcConnection = new qwd(sessionProps);
    } else if (pwd.c(connectionString)) {
      jdbcConnection = new pwd(sessionProps);
    } else if (hwd.c(connectionString)) {
      jdbcConnection = new hwd(sessionProps);
    } else if (wwd.c(connectionString)) {
      jdbcConnection = new wwd(sessionProps);
    } else if (nwd.c(connectionString)) {
      jdbcConnection = new nwd(sessionProps);
    } else if (jwd.c(connectionString)) {
      jdbcConnection = new jwd(sessionProps);
    } else if (owd.c(connectionString)) {
      jdbcConnection = new owd(sessionProps);
    } else if (zwd.c(connectionString)) {
      jdbcConnection = new zwd(sessionProps);
    } else if (twd.c(connectionString)) {
      jdbcConnection = new twd(sessionProps);
    } else if (kwd.c(connectionString)) {
      jdbcConnection = new kwd(sessionProps);
    } else if (AvroDriverSupport.isAvroDriver(connectionString)) {
      jdbcConnection = new AvroDriverSupport(sessionProps);
    } else if (swd.c(connectionString)) {
      jdbcConnection = new swd(sessionProps);
    } else if (uwd.c(connectionString)) {
      jdbcConnection = new uwd(sessionProps);
    } else if (connectionString.startsWith("cdata.jdbc.")) {
      jdbcConnection = new CDataConnection(sessionProps);
    } else if (hxd.c(connectionString)) {
      jdbcConnection = new hxd(sessionProps, connectionProps);
    } else if (szd.e(connectionString)) {
      jdbcConnection = szd.a(sessionProps);
    } else {
      jdbcConnection = new DefaultJdbcConnection(sessionProps);
    }

    if (originalConnectionString != null) {
      jdbcConnection.setOriginalConnectionString(originalConnectionString);
    }

    return jdbcConnection;
  }

  /**
   * Closes all connections.
   *
   * @throws Exception on error.
   */
  public void closeAll() throws Exception {
    synchronized (connectionPool) {
      Enumeration connections = connectionPool.keys();
      ManagedConnection conn;
      String url;
      while (connections.hasMoreElements()) {
        url = (String) connections.nextElement();
        conn = connectionPool.get(url);

        try {
          conn.close();
        } catch (Exception e) {
          // ignore this
        }
      }
      connectionPool.clear();
    }
  }

  /**
   * Builds the pool key from the connection string and properties.
   *
   * @param connectionString Connection string.
   * @param connectionProps  Connection properties.
   * @return The pool key to be used.
   */
  @SuppressWarnings("unchecked")
  private static String buildPoolKey(String connectionString, Hashtable connectionProps) {
    StringBuilder b = new StringBuilder();

    if (!StringUtils.isNullOrEmpty(connectionString)) {
      b.append(connectionString);
    }

    StringBuilder b2 = new StringBuilder();

    if (connectionProps != null) {
      List tempProps = new ArrayList();
      Enumeration en = connectionProps.keys();
      String tempKey;

      while (en.hasMoreElements()) {
        tempKey = (String) en.nextElement();
        tempProps.add(tempKey);
      }

      String[] keys = StringUtils.sort((String[]) tempProps.toArray(new String[tempProps.size()]));

      for (String key : keys) {
        b2.append(key).append("='").append((String) connectionProps.get(key)).append("';");
      }
    }

    if (b2.length() > 0) {
      if (b.length() > 0) {
        b.append(";");
      }

      b.append(b2.toString());
    }

    return StringUtils.normalize(b.toString(), false);
  }

}
