package DradaTix;

/** Carries connection settings over to HTTP requests. */
final class ConfigReader {
    private ConfigReader() {
    }

    /** The request timeout (Timeout, seconds; 0 = none). */
    static void configure(HttpClient2 client, RequestConfig props) {
        client.set("Timeout", String.valueOf(props.getInt("Timeout", 60)));
    }

    /** Recorded HTTP test runs want the same request id every time. */
    static boolean usesFixedRequestId(BaseConnection connection) {
        return !StringUtils.isNullOrEmpty(connection.getProperty("HttpTestFile"));
    }
}
