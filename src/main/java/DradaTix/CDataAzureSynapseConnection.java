package DradaTix;

/** Azure Synapse. */
final class CDataAzureSynapseConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.azuresynapse.AzureSynapseDriver";

    CDataAzureSynapseConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
