/*
 * Describes one JDBC driver: the constructor stores its driver class name, getDriverName returns
 * that same string, and newInstance gives a new, separate descriptor.
 */
package DradaTix;

class AlloyDbDriverInfo extends JdbcDriverInfo
{
  /**
   * Default constructor
   */
  public AlloyDbDriverInfo()
  {
  	super();
  	super.setDriverClassName("cdata.jdbc.alloydb.AlloyDBDriver");
  }
  
  /**
   * Return the driver name
   */
  @Override
  public String getDriverName()
  {
    return "cdata.jdbc.alloydb.AlloyDBDriver";
  }

  /**
   * New instance
   */
  @Override
  public DriverDescriptor newInstance()
  {
    return new AlloyDbDriverInfo();
  }
  
  
}
