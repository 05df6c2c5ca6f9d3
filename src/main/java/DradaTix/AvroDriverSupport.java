/*
 * Driver support that marks its connection properties as restricted; isAvroDriver lets callers
 * choose this class by a case-insensitive match on the driver's full name.
 */
package DradaTix;

public class AvroDriverSupport extends DriverSupport {

	public AvroDriverSupport(BaseConnection connection) {
		super(connection);
	}

	public static boolean isAvroDriver(String fullName) {
        return !StringUtils.isNullOrEmpty(fullName) &&
               (StringUtils.containsIgnoreCase(fullName, "avro") ||
           	    StringUtils.containsIgnoreCase(fullName, "cdata.jdbc.avro.AvroDriver"));
    }
	
	@Override
	public DriverSettings getConnectionProperties() {
		DriverSettings connProps = super.getConnectionProperties();
		connProps.restricted=true;
		return connProps;
	}

}
