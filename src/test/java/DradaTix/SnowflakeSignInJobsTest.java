package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Types;
import java.time.Duration;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BrowserStandIn;
import stubs.CloudMetadataStandIn;
import stubs.OAuthStandIn;
import stubs.OktaStandIn;
import stubs.SnowflakeStandIn;

/** Jobs S2-S6: key-pair, Okta, external-browser, workload-identity and OAuth sign-in through the stand-ins, then one query. */
class SnowflakeSignInJobsTest {
    static SnowflakeStandIn snowflake;
    static OktaStandIn okta;
    static OAuthStandIn oauth;
    static CloudMetadataStandIn cloud;
    static BrowserStandIn browser;

    @BeforeAll
    static void start() throws Exception {
        snowflake = new SnowflakeStandIn();
        snowflake.start(0);
        okta = new OktaStandIn();
        okta.start(0);
        okta.addUser("test", "idp-pw");
        okta.setAcsUrl(snowflake.getUrl() + "fed/login");
        snowflake.signIn.setSsoUrl(okta.getSsoUrl());
        oauth = new OAuthStandIn();
        oauth.start(0);
        oauth.addUser("test", "idp-pw");
        oauth.addClient("desktop-app", null);
        oauth.addClient("workload", "workload-secret");
        cloud = new CloudMetadataStandIn();
        cloud.start(0);
        browser = new BrowserStandIn("test", "idp-pw");
        browser.start(0);
    }

    @AfterAll
    static void stop() {
        for (Object s : new Object[] {snowflake, okta, oauth, cloud, browser})
            if (s instanceof SnowflakeStandIn) ((SnowflakeStandIn) s).stop(); else ((stubs.HttpStandIn) s).stop();
    }

    static RequestConfig props() {
        RequestConfig p = new RequestConfig();
        p.setProperty("url", snowflake.getUrl());
        p.setProperty("account", "testacct");
        p.setProperty("user", "test");
        p.setProperty("BrowserCommand", System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path")
                + " stubs.BrowserStandIn " + browser.getUrl());
        return p;
    }

    /** Runs one query in the session. */
    static Object query(SessionState s, RequestConfig p) throws Exception {
        ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT 6 * 7", p, s);
        assertTrue(rs.next());
        return rs.getValue(0, Types.BIGINT);
    }

    static String pem(KeyPair keys) {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    }

    @Test
    void keyPairLogin() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        snowflake.signIn.addPublicKey("test", keys.getPublic());
        RequestConfig p = props();
        p.setProperty("privatekey", pem(keys));
        assertEquals(42L, query(new PrivateKeyAuthenticator(p).openSession(), p));
    }

    @Test
    void oktaLogin() throws Exception {
        RequestConfig p = props();
        p.setProperty("password", "idp-pw");
        p.setProperty("SSOProperties", "Domain=" + okta.getUrl());
        assertEquals(42L, query(new OktaAuthenticator(p).openSession(), p));
    }

    @Test
    void externalBrowserLogin() {
        RequestConfig p = props();
        assertEquals(42L, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> query(new ExternalBrowserAuthenticator2(p).openSession(), p)));
    }

    @Test
    void workloadIdentityLoginOnAws() throws Exception {
        snowflake.signIn.addIdentity(cloud.awsArn(), "test");
        RequestConfig p = props();
        p.setProperty("WorkloadIdentityProvider", "aws");
        p.setProperty("WorkloadIdentityMetadataUrl", cloud.getUrl());
        assertEquals(42L, query(new WorkloadIdentityAuthenticator(p).openSession(), p));
    }

    @Test
    void oauthAuthorizationThenLogin() throws Exception {
        RequestConfig p = props();
        p.setProperty("OAuthClientId", "desktop-app");
        p.setProperty("OAuthAuthorizationURL", oauth.getUrl() + "/oauth/authorize");
        p.setProperty("OAuthAccessTokenURL", oauth.getUrl() + "/oauth/token");
        p.setProperty("AuthMode", "APP");
        OAuthAuthenticator authenticator = new OAuthAuthenticator();
        authenticator.authenticate(new ConnectionInfo(p));
        assertEquals("APP", authenticator.getAuthMode());
        assertEquals(42L, query(new FederatedAuthenticator(p).openSession(), p));
    }
}
