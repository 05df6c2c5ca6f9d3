/*
 * Part of the Snowflake stand-in (SnowflakeStandIn.signIn): the sign-in kinds beyond the password, each
 * checking what its client sends. Key pair (SNOWFLAKE_JWT): the JWT's RS256 signature and issuer against the
 * user's public key. Okta native SSO: a SAML_RESPONSE made by the Okta stand-in, in place of the password.
 * External browser (EXTERNALBROWSER): the token that /fed/login gave for the proof key. OAuth (OAUTH): an
 * access token of the OAuth stand-in whose subject is the user. Workload identity (WORKLOAD_IDENTITY): an AWS
 * attestation (its caller ARN) or a cloud/OIDC JWT (its subject), mapped to a user by addIdentity. Programmatic
 * access token (PROGRAMMATIC_ACCESS_TOKEN): a token that addProgrammaticAccessToken issued for the user. It serves
 * POST /session/authenticator-request (ssoUrl, proofKey, tokenUrl) and the SAML assertion consumer
 * POST /fed/login, which answers 302 to http://localhost:<BROWSER_MODE_REDIRECT_PORT>/?token=....
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import stubs.SnowflakeStandIn.SfException;

public class SnowflakeSignIn {
    final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    final Map<String, String> identities = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>();
    /** relay state -> proof key, callback port; browser token -> proof key, user */
    final Map<String, String[]> relays = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    String ssoUrl;

    SnowflakeSignIn(SnowflakeStandIn sf) {
        SnowflakeStandIn.Authenticator password = sf.authenticators.get("SNOWFLAKE");
        sf.authenticators.put("SNOWFLAKE", d -> d.has("SAML_RESPONSE") ? user(d, () -> IdentityRegistry.samlUser(d.path("SAML_RESPONSE").asText())) : password.login(d));
        sf.authenticators.put("SNOWFLAKE_JWT", d -> user(d, () -> keyPairUser(d.path("TOKEN").asText(), d.path("ACCOUNT_NAME").asText())));
        sf.authenticators.put("OAUTH", d -> user(d, () -> IdentityRegistry.verifyJwt(d.path("TOKEN").asText()).path("sub").asText()));
        sf.authenticators.put("EXTERNALBROWSER", d -> user(d, () -> {
            String[] t = tokens.remove(d.path("TOKEN").asText());
            if (t == null || !t[0].equals(d.path("PROOF_KEY").asText())) throw new SecurityException("The token is not valid for the proof key.");
            return t[1];
        }));
        sf.authenticators.put("WORKLOAD_IDENTITY", d -> user(d, () -> {
            String t = d.path("TOKEN").asText(), id = d.path("PROVIDER").asText().equals("AWS") ? IdentityRegistry.awsCaller(t)
                    : IdentityRegistry.verifyJwt(t).path("sub").asText();
            if (!identities.containsKey(id)) throw new SecurityException("No user has the workload identity " + id + ".");
            return identities.get(id);
        }));
        sf.authenticators.put("PROGRAMMATIC_ACCESS_TOKEN", d -> user(d, () -> accessTokens.getOrDefault(d.path("TOKEN").asText(), "")));
        sf.route("POST /session/authenticator-request", this::authenticatorRequest);
    }

    /** The identity provider's SSO URL (e.g. the Okta stand-in's getSsoUrl()). */
    public void setSsoUrl(String url) { ssoUrl = url; }

    public void addPublicKey(String user, PublicKey key) { keys.put(user.toUpperCase(), key); }

    /** A workload identity (AWS caller ARN, or a JWT's subject) that signs in as the user. */
    public void addIdentity(String identity, String user) { identities.put(identity, user); }

    /** A fresh programmatic access token (its secret) that signs in as the user. */
    public String addProgrammaticAccessToken(String user) {
        String token = IdentityRegistry.randomId(32);
        accessTokens.put(token, user);
        return token;
    }

    /** The user the check names, when it is the login name; else the login is refused. */
    static String user(JsonNode d, Callable<String> check) throws SfException {
        String user;
        try {
            user = check.call();
        } catch (Exception e) {
            throw new SfException("390144", "08004", "Sign-in failed: " + e.getMessage());
        }
        if (!user.equalsIgnoreCase(d.path("LOGIN_NAME").asText()))
            throw new SfException("390100", "08004", "Incorrect username or password was specified.");
        return user;
    }

    String keyPairUser(String jwt, String account) throws Exception {
        String[] p = jwt.split("\\.");
        JsonNode c = SnowflakeStandIn.M.readTree(Base64.getUrlDecoder().decode(p[1]));
        String sub = c.path("sub").asText(), user = sub.substring(sub.indexOf('.') + 1);
        PublicKey key = keys.get(user.toUpperCase());
        if (key == null) throw new SecurityException("The user has no public key.");
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(key);
        rsa.update((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
        String fingerprint = "SHA256:" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
        if (!SnowflakeStandIn.M.readTree(Base64.getUrlDecoder().decode(p[0])).path("alg").asText().equals("RS256") || !sub.equalsIgnoreCase(account + "." + user)
                || !c.path("iss").asText().equals(sub + "." + fingerprint) || !rsa.verify(Base64.getUrlDecoder().decode(p[2])) || c.path("exp").asLong() < Instant.now().getEpochSecond())
            throw new SecurityException("The JWT is not signed for the user's public key, or has expired.");
        return user;
    }

    Object authenticatorRequest(SnowflakeStandIn.Request r) throws Exception {
        JsonNode d = r.body.path("data");
        String kind = d.path("AUTHENTICATOR").asText().replaceAll("/$", "");
        ObjectNode data = SnowflakeStandIn.M.createObjectNode();
        if (ssoUrl != null && kind.equalsIgnoreCase("EXTERNALBROWSER")) {
            String relay = IdentityRegistry.randomId(16), proof = IdentityRegistry.randomId(24), port = d.path("BROWSER_MODE_REDIRECT_PORT").asText();
            relays.put(relay, new String[] {proof, port});
            data.put("ssoUrl", ssoUrl + (ssoUrl.contains("?") ? "&" : "?") + "RelayState=" + relay).put("proofKey", proof).put("tokenUrl", "http://localhost:" + port + "/");
        } else if (ssoUrl != null && kind.matches("https?://.+") && ssoUrl.startsWith(kind + "/")) {
            data.put("ssoUrl", ssoUrl).put("tokenUrl", kind + "/api/v1/authn");
        } else {
            throw new SfException("390190", "08004", "The authenticator " + kind + " is not an identity provider of this account.");
        }
        return SnowflakeStandIn.ok(data);
    }

    /** The SAML assertion consumer: the browser posts the IdP's SAMLResponse and RelayState here. */
    void fedLogin(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> form = HttpStandIn.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] relay = relays.remove(form.getOrDefault("RelayState", ""));
            String user = null;
            try {
                user = IdentityRegistry.samlUser(form.getOrDefault("SAMLResponse", ""));
            } catch (RuntimeException e) {
                // not a valid assertion
            }
            if (relay == null || user == null) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            String token = IdentityRegistry.randomId(32);
            tokens.put(token, new String[] {relay[0], user});
            ex.getResponseHeaders().set("Location", "http://localhost:" + relay[1] + "/?token=" + token);
            ex.sendResponseHeaders(302, -1);
        }
    }
}
