package DradaTix;

/** Apache Kafka. */
final class CDataApacheKafkaConnection extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.apachekafka.ApacheKafkaDriver";

    CDataApacheKafkaConnection(SessionProperties p) {
        super(p, DRIVER);
    }

    /**
     * True when driverClass names DRIVER, as is() decides the match.
     */
    static boolean isDriver(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
