package DradaTix;

/** Apache Kafka. */
final class pzd extends JdbcConnectionBase {
    static final String DRIVER = "cdata.jdbc.apachekafka.ApacheKafkaDriver";

    pzd(SessionProperties p) {
        super(p, DRIVER);
    }

    static boolean e(String driverClass) {
        return is(driverClass, DRIVER);
    }
}
