package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClientProtocolJobsTest {

    static StringList list(String... items) {
        StringList l = new StringList();
        l.addAll(List.of(items));
        return l;
    }

    @Test
    void mqtt5PublishEncodesAndDecodesUserProperties() {
        Mqtt5Packet p = new Mqtt5Packet(false, 1, true, "a/b", 7, "hello".getBytes());
        p.setPropertiesEnabled(true);
        // "k:v:w" splits at the first colon only, so it reads back as key "k" and value "v:w".
        p.setUserProperties(list("UserProperty", "ContentType"), list("k:v:w", "text/plain"));
        byte[] wire = p.encode();
        assertEquals("3323" + "0003612f62" + "0007" + "16" + "260001" + "6b" + "0003763a77" + "03000a" + "746578742f706c61696e"
                + "68656c6c6f", HexFormat.of().formatHex(wire));
        // A second encode gives the same bytes, so encoding leaves the packet unchanged.
        assertArrayEquals(wire, p.encode());

        Mqtt5Packet r = new Mqtt5Packet(wire);
        r.setPropertiesEnabled(true);
        assertEquals("a/b", r.getTopicName());
        assertTrue(r.isValid() && r.isCompleted());
        assertEquals("hello", new String(r.extractPayload()));
        StringList keys = new StringList(), values = new StringList();
        r.readUserProperties(keys, values);
        assertEquals(List.of("k"), keys);
        assertEquals(List.of("v:w"), values);

        // This round-trips a packet with properties turned off.
        Mqtt5Packet plain = new Mqtt5Packet(new Mqtt5Packet(true, 0, false, "t", 0, new byte[] {1, 2}).encode());
        assertArrayEquals(new byte[] {1, 2}, plain.extractPayload());
        // The length byte announces 9 remaining bytes but only 3 follow, so the packet is
        // incomplete.
        assertFalse(new Mqtt5Packet(new byte[] {0x30, 0x09, 0, 1, 't'}).isCompleted());
    }

    @Test
    void digestAuthorizationMatchesRfc2617Example() throws Exception {
        DigestAuthenticator auth = new DigestAuthenticator();
        // These credentials, challenge and cnonce are the RFC 2617 example, so the response must
        // equal the one printed there.
        auth.setCredentials("Mufasa", "Circle Of Life");
        auth.parseChallenge("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        auth.setRequest("GET", "/dir/index.html", null);
        // The private field is set by name, which ties this test to the field "cnonce".
        Field cnonce = DigestAuthenticator.class.getDeclaredField("cnonce");
        cnonce.setAccessible(true);
        cnonce.set(auth, "0a4f113b");

        String header = auth.getAuthorizationHeader();

        assertTrue(header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", qop=auth, algorithm=MD5,"), header);
        assertTrue(header.contains("nc=00000001, cnonce=\"0a4f113b\", response=\"6629fae49393a05397450978507c4ef1\", "
                + "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""), header);

        // auth-int hashes the body's raw bytes, here not UTF-8
        auth.parseChallenge("Digest realm=\"testrealm@host.com\", qop=\"auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"");
        auth.setRequest("POST", "/dir/index.html", new byte[] {(byte) 0xff, 0});
        // The cnonce is set again after the new challenge and request, so the expected response
        // stays fixed.
        cnonce.set(auth, "0a4f113b");
        assertTrue(auth.getAuthorizationHeader().contains("response=\"06a1bb01b56c941f7e58fcacfb315b62\""));
    }

    @Test
    void proxyConnectorSendsOneRequestOnClose() throws Exception {
        List<String> queries = new ArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            ProxyUrlConnector c = new ProxyUrlConnector();
            c.buildUrl("localhost", server.getAddress().getPort(), "cmd=close&id=4", false);
            // Closing twice must send only one request.
            c.closeConnection();
            c.closeConnection();
            assertEquals(List.of("cmd=close&id=4"), queries);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void kerberosLogReachesSink() {
        List<String> lines = new ArrayList<>();
        // The sink receives the tag "Kerberos" whatever tag the caller passes.
        KerberosLogger k = new KerberosLogger(null, null, (severity, msg, tag) -> lines.add(severity + "|" + msg + "|" + tag));
        k.log(2, "ticket granted", "kdc");
        // logMessage reports at severity 3 in a "Direction: ..., Description: ..." form.
        k.logMessage(1, "AP-REQ");
        k.release();
        // Once released, the logger drops messages.
        k.log(2, "dropped", "kdc");
        assertEquals(List.of("2|[Kerberos] ticket granted|Kerberos", "3|[Kerberos] Direction: 1, Description: AP-REQ|Kerberos"), lines);
    }

    @Test
    void listenerSessionResolvesPropertiesAndForwardsEvents() {
        List<String> events = new ArrayList<>();
        SessionListener l = new SessionListener() {
            public void onRowStatus(int pos, int amount, boolean[] result) {
                events.add("rows " + pos + "+" + amount + " " + result[0]);
            }

            public void onProgress(int nameCode, String describeCode, String text, long seconds, String actionCode, String dbname, String queryID) {
                events.add("progress " + text + " " + seconds + " " + queryID);
            }
        };
        ListenerSession s = new ListenerSession(l, null);
        // A lookup with a value stores it and returns "". A later lookup with null returns it,
        // with names matched regardless of case.
        assertEquals("", s.resolveAuth(new PropertyRequest("GoogleProjectId", "proj-1")));
        assertEquals("proj-1", s.resolveAuth(new PropertyRequest("googleprojectid", null)));
        s.resolveAuth(new PropertyRequest("OAuthAuthorization", "Bearer t"));
        assertEquals("Bearer t", s.resolveAuth(new PropertyRequest("OAuthAuthorization", null)));
        // A name with no stored value throws.
        assertThrows(DriverException.class, () -> s.resolveAuth(new PropertyRequest("Other", null)));
        s.onRowStatus(3, 2, new boolean[] {true, false});
        s.onProgress(1, "d", "loading", 5, "a", "db", "q1");
        assertEquals(List.of("rows 3+2 true", "progress loading 5 q1"), events);

        TextBuffer text = new TextBuffer();
        ListenerBinding b = new ListenerBinding(null, null);
        // Data received before a listener is set is lost.
        b.receive("lost".getBytes(), "src", 4, 0);
        b.setListener(text);
        b.receive("ab".getBytes(), "src", 2, 0);
        b.receive("cd".getBytes(), "src", 2, 0);
        // UTF-8 of "J\u00fcrgen" cut inside the \u00fc
        b.receive(HexFormat.of().parseHex("4ac3"), "src", 2, 0);
        b.receive(HexFormat.of().parseHex("bc7267656e"), "src", 5, 0);
        // After detach, data is dropped.
        b.detach();
        b.receive("ef".getBytes(), "src", 2, 0);
        assertEquals("abcdJ\u00fcrgen", text.getText());
        // reset discards the held partial byte, so the orphan continuation byte bc comes out as
        // U+FFFD.
        text.append(HexFormat.of().parseHex("4ac3")).reset();
        assertEquals("\ufffdx", text.append(HexFormat.of().parseHex("bc78")).getText());
    }
}
