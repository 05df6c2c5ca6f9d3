package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Types;
import java.time.Duration;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.Test;
import stubs.BrowserStandIn;
import stubs.CloudMetadataStandIn;
import stubs.HttpStandIn;
import stubs.OAuthStandIn;
import stubs.OktaStandIn;
import stubs.SnowflakeStandIn;

/** Jobs S2-S6: key-pair, Okta, external-browser, workload-identity, OAuth and programmatic-access-token sign-in through the stand-ins, then one query. */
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
        snowflake.stop();
        for (HttpStandIn s : new HttpStandIn[] {okta, oauth, cloud, browser})
            s.stop();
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

    @Test
    void programmaticAccessTokenLoginAndAnotherUsersTokenRefused() throws Exception {
        RequestConfig p = props();
        p.setProperty("token", snowflake.signIn.addProgrammaticAccessToken("test"));
        assertEquals(42L, query(new ProgrammaticAccessTokenAuthenticator(p).openSession(), p));
        p.setProperty("token", snowflake.signIn.addProgrammaticAccessToken("keyuser"));
        assertTrue(assertThrows(Exception.class, () -> new ProgrammaticAccessTokenAuthenticator(p).openSession()).getMessage().contains("Incorrect username or password"));
    }

    @Test
    void keyPairReadsEncryptedKeyFilesAndIsRefusedForAnotherKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        snowflake.signIn.addPublicKey("keyuser", keys.getPublic());
        snowflake.addUser("keyuser", "unused");
        java.io.File file = java.io.File.createTempFile("rsa_key", ".p8");
        file.deleteOnExit();
        try (JcaPEMWriter w = new JcaPEMWriter(new java.io.FileWriter(file))) {
            w.writeObject(new JcaPKCS8Generator(keys.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                    .setPassword("key-pw".toCharArray()).build()));
        }
        RequestConfig p = props();
        p.setProperty("user", "keyuser");
        p.setProperty("privatekey", file.getPath());
        p.setProperty("privatekeypassword", "key-pw");
        assertEquals(42L, query(new PrivateKeyAuthenticator(p).openSession(), p));

        p.setProperty("privatekey", pem(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        assertTrue(assertThrows(Exception.class, () -> new PrivateKeyAuthenticator(p).openSession()).getMessage().contains("Sign-in failed"));
        p.remove("privatekey");
        assertTrue(assertThrows(Exception.class, () -> new PrivateKeyAuthenticator(p).openSession()).getMessage().contains("'privatekey' is missing"));
    }

    @Test
    void oktaNeedsItsDomainAndTheRightPassword() {
        RequestConfig p = props();
        p.setProperty("password", "wrong");
        assertTrue(assertThrows(Exception.class, () -> new OktaAuthenticator(p).openSession()).getMessage().contains("OKTA Domain was missed"));
        p.setProperty("SSOProperties", "Domain=" + okta.getUrl());
        assertTrue(assertThrows(Exception.class, () -> new OktaAuthenticator(p).openSession()).getMessage().contains("HTTP 401"));
    }

    @Test
    void browserPreStepGivesTheSsoUrlAndProofKeyForATokenLogin() throws Exception {
        RequestConfig p = props();
        BrowserCallbackListener listener = new BrowserCallbackListener();
        listener.start();
        p.setProperty("port", String.valueOf(listener.getPort()));
        new ExternalBrowserAuthenticator().authenticate(new ConnectionInfo(p));
        assertEquals("http://localhost:" + listener.getPort() + "/", p.getProperty("tokenurl"));
        browser.open(p.getProperty("ssourl"));
        while (listener.isWaiting())
            listener.waitOnce();
        listener.stop();
        p.setProperty("externaltoken", listener.getToken());
        assertEquals(42L, query(new ExternalBrowserAuthenticator2(p).openSession(), p));
        // the token was used up: it signs in once only
        assertTrue(assertThrows(Exception.class, () -> new ExternalBrowserAuthenticator2(p).openSession()).getMessage().contains("Sign-in failed"));
    }

    @Test
    void browserLoginEndsWhenNoCallbackComesInTime() {
        RequestConfig p = props();
        p.setProperty("BrowserCommand", "true");
        p.setProperty("BrowserTimeout", "1");
        Exception e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(Exception.class, () -> new ExternalBrowserAuthenticator2(p).openSession()));
        assertTrue(e.getMessage().contains("Authentication Timeout"));
    }

    @Test
    void workloadIdentityOnAzureGcpAndOidc() throws Exception {
        snowflake.signIn.addIdentity(cloud.azureObjectId, "test");
        snowflake.signIn.addIdentity(cloud.gcpSubject, "test");
        snowflake.signIn.addIdentity("workload", "test");
        String oidc = AuthFlow.send(props(), oauth.getUrl() + "/oauth/token", "application/x-www-form-urlencoded",
                "grant_type=client_credentials&client_id=workload&client_secret=workload-secret").replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        for (String provider : new String[] {"AZURE", "GCP", "OIDC"}) {
            RequestConfig p = props();
            p.setProperty("WorkloadIdentityProvider", provider);
            p.setProperty("WorkloadIdentityMetadataUrl", cloud.getUrl());
            p.setProperty("WorkloadIdentityToken", oidc);
            assertEquals(42L, query(new WorkloadIdentityAuthenticator(p).openSession(), p), provider);
        }
        RequestConfig p = props();
        p.setProperty("WorkloadIdentityProvider", "IBM");
        assertTrue(assertThrows(Exception.class, () -> new WorkloadIdentityAuthenticator(p).openSession()).getMessage().contains("Unsupported WorkloadIdentityProvider"));
    }

    @Test
    void oauthRefreshesAndReportsErrors() throws Exception {
        RequestConfig p = props();
        p.setProperty("OAuthClientId", "desktop-app");
        p.setProperty("OAuthAuthorizationURL", oauth.getUrl() + "/oauth/authorize");
        p.setProperty("OAuthAccessTokenURL", oauth.getUrl() + "/oauth/token");
        new OAuthAuthenticator().authenticate(new ConnectionInfo(p));
        String access = p.getProperty("OAuthAccessToken"), refresh = p.getProperty("OAuthRefreshToken");
        new OAuthAuthenticator().authenticate(new ConnectionInfo(p));     // with the refresh token: no browser
        assertNotEquals(refresh, p.getProperty("OAuthRefreshToken"));
        assertNotEquals(access, p.getProperty("OAuthAccessToken"));

        p.remove("OAuthRefreshToken");
        p.setProperty("AuthMode", "WEB");
        p.setProperty("OAuthVerifier", "not-a-code");
        assertTrue(assertThrows(FunctionException.class, () -> new OAuthAuthenticator().authenticate(new ConnectionInfo(p))).getMessage().contains("invalid_grant"));

        p.remove("OAuthVerifier");
        p.setProperty("AuthMode", "APP");
        p.setProperty("OAuthClientId", "unknown-app");
        p.setProperty("BrowserTimeout", "2");
        assertTrue(assertThrows(DriverException.class, () -> new OAuthAuthenticator().authenticate(new ConnectionInfo(p))).getMessage().contains("Request timed out"));
    }
}
