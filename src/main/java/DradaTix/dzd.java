package DradaTix;

/** Azure Synapse. */
final class dzd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.azuresynapse.AzureSynapseDriver";

    dzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean c(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
