package DradaTix;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** Carries connection settings over to HTTP requests. */
final class ConfigReader {
    private ConfigReader() {
    }

    /** The request timeout (Timeout, seconds; 0 = none). */
    static void configure(HttpClient2 client, RequestConfig props) {
        client.set("Timeout", String.valueOf(props.getInt("Timeout", 60)));
    }

    /** The procedures the driver itself offers (run by the metadata delegate), those named procedure (all for null). */
    static ProcedureInfo[] fetchProcedureInfo(RequestConfig props, String catalog, String schema, String procedure) {
        java.util.List<ProcedureInfo> result = new java.util.ArrayList<>();
        for (String name : DRIVER_PROCEDURES)
            if (procedure == null || name.equalsIgnoreCase(procedure))
                result.add(new ProcedureInfo(catalog, schema, name, "Runs in the driver."));
        return result.toArray(new ProcedureInfo[0]);
    }

    static final String[] DRIVER_PROCEDURES = {"GetOAuthAccessToken", "GetOAuthAuthorizationURL", "RefreshOAuthAccessToken", "GetSSOAuthorizationURL"};

    /** Recorded HTTP test runs want the same request id every time. */
    static boolean usesFixedRequestId(BaseConnection connection) {
        return !StringUtils.isNullOrEmpty(connection.getProperty("HttpTestFile"));
    }

    /** The digest of data: algorithm "SHA256", "sha256", "MD5", ... */
    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1")).digest(data);
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /** The bind value of the parameter with this name (a leading @ aside, any case), or null. */
    static BindValue findBindValue(java.util.List<BindValue> values, String name) {
        for (BindValue v : values)
            if (StringUtils.equalsIgnoreCase(StringUtils.stripChar(v.getName(), '@'), StringUtils.stripChar(name, '@')))
                return v;
        return null;
    }

    /** The columns of the table, as the connection knows them. */
    static ColumnList getColumns(RequestConfig connection, String database, String schema, String table) {
        return connection.getTable(table);
    }
}
