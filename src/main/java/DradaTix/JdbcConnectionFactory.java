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
    // Passed into every SessionProperties that createConnectionImpl builds.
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
    // The key is built from the caller's properties as given, before lowercasing, so it reflects
    // the original key spelling.
    String poolKey = buildPoolKey(connectionString, connectionProps);
    // connections are pooled per pool key
    synchronized (connectionPool) {
      // The check, creation, open and insert all happen under one lock. Concurrent callers with
      // the same key therefore share a single connection, but a slow open blocks every other
      // caller meanwhile.
      if (connectionPool.containsKey(poolKey)) {
        return connectionPool.get(poolKey);
      }

      // connection pool does not have the requested connection
      Hashtable props = new Hashtable();
      // createConnectionImpl looks up lowercase names such as connectionstring, so keys are
      // lowercased into a new table and the caller's table is left untouched. Keys differing only
      // in case collapse to one entry, with the survivor depending on iteration order. A
      // non-String key throws ClassCastException.
      for (Object name : connectionProps.keySet())
        props.put(((String) name).toLowerCase(), connectionProps.get(name));
      JdbcConnection conn = createConnectionImpl(
          connectionString, props);
      // The connection is opened before it is pooled, so if open throws, nothing is stored and the
      // next call for this key tries again.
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

    // Read by its lowercase name; on the getConnection path every key has already been lowercased.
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

      // This mutates the table passed in; from getConnection that is the private lowercased copy.
      // SessionProperties is built only after this rewrite.
      connectionProps.put("connectionstring", connString);
    }

    sessionProps = new SessionProperties(connectionProps,
        context);

    // The first matching test wins, so order matters. For example, SingleStore is tested before
    // PostgreSQL, and the generic cdata.jdbc. prefix comes after every specific CData test.
    if (SqlServerConnection.isDriver(connectionString)) {
      jdbcConnection = new SqlServerConnection(sessionProps);
    } else if (OracleConnection.isDriver(connectionString)) {
      // ensure that storesuppercaseidentifiers is set in the
      // connection properties
      if (!connectionProps.containsKey("storesuppercaseidentifiers")) {
        // The default is applied only when the caller has not set the property. sessionProps is
        // rebuilt after the put so the Oracle connection is built from properties that include it.
        connectionProps.put("storesuppercaseidentifiers",
            "true");
        sessionProps = new SessionProperties(connectionProps,
            context);
      }
      jdbcConnection = new OracleConnection(sessionProps, connectionString);
    } else if (SqliteConnection.isDriver(connectionString)) {
      jdbcConnection = new SqliteConnection(sessionProps);
    } else if (CDataMySqlConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataMySqlConnection(sessionProps);
    } else if (CDataMariaDbConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataMariaDbConnection(sessionProps);
    } else if (CDataAzureSynapseConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataAzureSynapseConnection(sessionProps);
    } else if (CDataAlloyDbConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataAlloyDbConnection(sessionProps);
    } else if (CDataSingleStoreOrRedshiftConnection.isSingleStoreDriver(connectionString)) {
      jdbcConnection = new CDataSingleStoreOrRedshiftConnection(sessionProps);
    } else if (CDataPostgreSqlConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataPostgreSqlConnection(sessionProps);
    } else if (CDataSingleStoreOrRedshiftConnection.isRedshiftDriver(connectionString)) {
      // Redshift reuses the SingleStore class, with the extra true argument selecting Redshift
      // behaviour.
      jdbcConnection = new CDataSingleStoreOrRedshiftConnection(
          sessionProps, true);
    } else if (Db2Connection.isDriver(connectionString)) {
      jdbcConnection = new Db2Connection(sessionProps);
    } else if (CDataDb2Connection.isDriver(connectionString)) {
      jdbcConnection = new CDataDb2Connection(sessionProps);
    } else if (VerticaConnection.isDriver(connectionString)) {
      jdbcConnection = new VerticaConnection(sessionProps);
    } else if (SqlAnywhereConnection.isDriver(connectionString)) {
      jdbcConnection = new SqlAnywhereConnection(sessionProps);
    } else if (StringUtils.isEqual(connectionString, "cdata.jdbc.snowflake.SnowflakeDriver")) {
      jdbcConnection = new CDataSnowflakeConnection(sessionProps);
    } else if (CDataApacheKafkaConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataApacheKafkaConnection(sessionProps);
    } else if (CDataDynamics365Connection.isDriver(connectionString)) {
      jdbcConnection = new CDataDynamics365Connection(sessionProps);
    } else if (CDataCdsConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataCdsConnection(sessionProps);
    } else if (CDataGoogleBigQueryConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataGoogleBigQueryConnection(sessionProps);
    } else if (CDataDynamicsCrmConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataDynamicsCrmConnection(sessionProps);
    } else if (CDataCouchbaseConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataCouchbaseConnection(sessionProps);
    } else if (CDataSapHanaConnection.isDriver(connectionString)) {
      jdbcConnection = new CDataSapHanaConnection(sessionProps);
    } else if (DerbyConnection.isDriver(connectionString)) {
      jdbcConnection = new DerbyConnection(sessionProps);
    } else if (MariaDbConnection.isDriver(connectionString)) {
      jdbcConnection = new MariaDbConnection(sessionProps);
    } else if (As400Connection.isDriver(connectionString)) {
      jdbcConnection = new As400Connection(sessionProps);
    } else if (PostgreSqlConnection.isDriver(connectionString)) {
      jdbcConnection = new PostgreSqlConnection(sessionProps);
    } else if (MySqlConnection.isDriver(connectionString)) {
      jdbcConnection = new MySqlConnection(sessionProps);
    } else if (SnowflakeConnection.isDriver(connectionString)) {
      jdbcConnection = new SnowflakeConnection(sessionProps);
    } else if (RedshiftConnection.isDriver(connectionString)) {
      jdbcConnection = new RedshiftConnection(sessionProps);
    } else if (DatabricksConnection.isDriver(connectionString)) {
      jdbcConnection = new DatabricksConnection(sessionProps);
    } else if (ClickHouseConnection.isDriver(connectionString)) {
      jdbcConnection = new ClickHouseConnection(sessionProps);
    } else if (TeradataConnection.isDriver(connectionString)) {
      jdbcConnection = new TeradataConnection(sessionProps);
    } else if (H2Connection.isDriver(connectionString)) {
      jdbcConnection = new H2Connection(sessionProps);
    } else if (HsqldbConnection.isDriver(connectionString)) {
      jdbcConnection = new HsqldbConnection(sessionProps);
    } else if (FirebirdConnection.isDriver(connectionString)) {
      jdbcConnection = new FirebirdConnection(sessionProps);
    } else if (AvroDriverSupport.isAvroDriver(connectionString)) {
      jdbcConnection = new AvroDriverSupport(sessionProps);
    } else if (SybaseConnection.isDriver(connectionString)) {
      jdbcConnection = new SybaseConnection(sessionProps);
    } else if (JtdsConnection.isDriver(connectionString)) {
      jdbcConnection = new JtdsConnection(sessionProps);
    } else if (connectionString.startsWith("cdata.jdbc.")) {
      // A catch-all for any cdata.jdbc. name not claimed above; names with that prefix never reach
      // the tests below.
      jdbcConnection = new CDataConnection(sessionProps);
    } else if (InformixConnection.isDriver(connectionString)) {
      jdbcConnection = new InformixConnection(sessionProps, connectionProps);
    } else if (ExasolConnection.isDriver(connectionString)) {
      jdbcConnection = ExasolConnection.create(sessionProps);
    } else {
      // Used for any driver name no earlier test recognised.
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
    // Holding the lock keeps getConnection from adding a connection while the pool is being closed
    // and cleared.
    synchronized (connectionPool) {
      Enumeration connections = connectionPool.keys();
      ManagedConnection conn;
      String url;
      while (connections.hasMoreElements()) {
        url = (String) connections.nextElement();
        conn = connectionPool.get(url);

        try {
          // Failures are swallowed so one bad close does not stop the rest; the pool is cleared
          // either way.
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

      // Sorting the keys makes the result independent of the table's iteration order, so equal
      // property sets map to the same pool key.
      String[] keys = StringUtils.sort((String[]) tempProps.toArray(new String[tempProps.size()]));

      for (String key : keys) {
        // For connection string drv and a single property user=a, the key so far is drv;user='a';
        // . Each value is cast to String, so a non-String value throws ClassCastException.
        b2.append(key).append("='").append((String) connectionProps.get(key)).append("';");
      }
    }

    if (b2.length() > 0) {
      // The separator is added only when both parts are non-empty. With null or empty properties,
      // the key is just the connection string.
      if (b.length() > 0) {
        b.append(";");
      }

      b.append(b2.toString());
    }

    // The assembled text passes through StringUtils.normalize before being used as the pool key.
    return StringUtils.normalize(b.toString(), false);
  }

}
