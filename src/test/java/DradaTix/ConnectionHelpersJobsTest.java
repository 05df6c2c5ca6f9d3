package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import org.junit.jupiter.api.Test;

/** Job D11 (parts): ConnectionPropertiesBuilder fills a REST request's properties from the connection; SyncSupport's constants, lock and message buffer. */
class ConnectionHelpersJobsTest {
    /**
     * Connection values, the request's own "rows@next" entry and each SSOProperties pair all land
     * in one property set, and a password never set stays absent.
     */
    @Test
    void connectionPropertiesGoIntoTheRequest() throws Exception {
        RequestConfig conn = new RequestConfig();
        conn.set("url", "https://acct.example/");
        conn.set("user", "u");
        conn.set("account", "acct");
        conn.set("Timeout", "5");
        // SSOProperties is split at ";" into separate keys, and the single quotes around a value
        // are dropped.
        conn.set("SSOProperties", "Domain='https://idp';Port=8443");
        ConnectionPropertiesBuilder b = new ConnectionPropertiesBuilder();
        ScriptRequest req = new ScriptRequest(Map.of("rows@next", "tok"), Map.of("connection", conn));
        b.init(req);
        HttpClient2 p = req.getProperties();
        assertEquals("https://acct.example/", p.get("url"));
        assertEquals("u", p.get("user"));
        assertEquals("Acme_Tools", p.get("applicationname"));
        assertEquals("tok", p.get("rows@next"));
        assertEquals("https://idp", p.get("Domain"));
        assertEquals("8443", p.get("Port"));
        assertEquals("5", p.get("Timeout"));
        assertNull(p.get("password"));

        // Without a url, init throws DriverException instead of building a request.
        RequestConfig noUrl = new RequestConfig();
        assertThrows(DriverException.class, () -> new ConnectionPropertiesBuilder().init(new ScriptRequest(Map.of(), Map.of("connection", noUrl))));
    }

    @Test
    void syncSupportKeepsItsLockAndMessages() {
        // An empty anonymous subclass is enough to get an instance with a lock.
        SyncSupport s = new SyncSupport(new Object()) {};
        s.appendText("a");
        s.appendText("b");
        assertEquals("ab", s.buffer.toString());
        assertArrayEquals(System.lineSeparator().getBytes(), SyncSupport.LINE_SEPARATOR_BYTES);
        assertArrayEquals(new byte[] {13, 10, 13, 10}, SyncSupport.CRLF_CRLF);
        // A null lock is refused with error code 202.
        ErrorCodeException e = assertThrows(ErrorCodeException.class, () -> s.setLock(null));
        assertEquals(202, e.getErrorCode());
    }
}
