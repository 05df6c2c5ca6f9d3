/*
 * Supplies the SQL Anywhere JDBC driver class, dialect and type mapping, and reports batch
 * updates, named parameters and generated keys as unsupported.
 */
package DradaTix;

/**
 * SQL Anywhere-specific implementation of the driver provider.
 */
class SqlAnywhereDriver extends DriverProvider
{
  /**
   * Static, so every instance made by createInstance shares one dialect and one type mapping.
   */
  private final static SqlDialect dialect = new SqlAnywhereAlterRenderer();
  public final static TypeMapping typeMapping = new TypeMapping();

  @Override
  public String getDriverClassName()
  {
    return "sap.jdbc4.sqlanywhere.IDriver"; //$NON-NLS-1$
  }

  @Override
  public SqlDialect getDialect()
  {
    return dialect;
  }

  @Override
  public TypeMapping getTypeMapping()
  {
    return typeMapping;
  }

  @Override
  public boolean supportsBatchUpdates()
  {
    return false;
  }

  @Override
  public boolean supportsNamedParameters()
  {
    return false;
  }

  @Override
  public boolean supportsGeneratedKeys()
  {
    return false;
  }

  @Override
  public DriverProvider createInstance()
  {
    return new SqlAnywhereDriver();
  }

}
