/*
 * Stand-in for an Okta identity provider (Okta itself can't be had here). It serves:
 *   POST /api/v1/authn {"username","password"} -> {"status":"SUCCESS","sessionToken",...} or 401 E0000004;
 *   GET  /app/snowflake/sso/saml?onetimetoken=T[&RelayState=R] -> an HTML page whose form posts a
 *        SAMLResponse (made by IdentityRegistry, checked there by the Snowflake stand-in) to the ACS URL.
 * Without a one-time token the SSO URL asks for HTTP Basic sign-in, as a login prompt would (browser flow).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OktaStandIn extends HttpStandIn {
    final Map<String, String> users = new ConcurrentHashMap<>();
    /** one-time session token -> user, expiry */
    final Map<String, Object[]> sessionTokens = new ConcurrentHashMap<>();
    String acsUrl;

    public void addUser(String login, String password) { users.put(login.toLowerCase(), password); }

    /** Where the SAML form posts to: the service's assertion consumer URL (e.g. Snowflake's /fed/login). */
    public void setAcsUrl(String url) { acsUrl = url; }

    /** The SSO URL the service hands its clients for this identity provider. */
    public String getSsoUrl() { return getUrl() + "/app/snowflake/sso/saml"; }

    boolean valid(String user, String password) {
        return user != null && password != null && password.equals(users.get(user.toLowerCase()));
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/api/v1/authn")) {
            var b = M.readTree(body(ex));
            String user = b.path("username").asText(null);
            if (!valid(user, b.path("password").asText(null))) {
                json(ex, 401, M.createObjectNode().put("errorCode", "E0000004").put("errorSummary", "Authentication failed")
                        .put("errorLink", "E0000004").put("errorId", "oae" + IdentityRegistry.randomId(12)).set("errorCauses", M.createArrayNode()));
                return;
            }
            String token = IdentityRegistry.randomId(24);
            Instant until = Instant.now().plusSeconds(300);
            sessionTokens.put(token, new Object[] {user, until});
            var r = M.createObjectNode().put("expiresAt", until.toString()).put("status", "SUCCESS").put("sessionToken", token);
            r.putObject("_embedded").putObject("user").put("id", "00u" + Integer.toHexString(user.toLowerCase().hashCode()))
                    .putObject("profile").put("login", user);
            json(ex, 200, r);
        } else if (method.equals("GET") && path.equals("/app/snowflake/sso/saml")) {
            Map<String, String> q = query(ex);
            Object[] s = q.containsKey("onetimetoken") ? sessionTokens.remove(q.get("onetimetoken")) : null;
            String[] up = basic(ex);
            String user = s != null && ((Instant) s[1]).isAfter(Instant.now()) ? (String) s[0] : up != null && valid(up[0], up[1]) ? up[0] : null;
            if (user == null) {
                challenge(ex, "Okta");
                return;
            }
            if (acsUrl == null) throw new IllegalStateException("No ACS URL is set for the SAML app.");
            String saml = IdentityRegistry.saml(getUrl(), user, acsUrl, 300);
            send(ex, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"POST\" action=\"" + html(acsUrl)
                    + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml + "\"/><input type=\"hidden\" name=\"RelayState\" value=\""
                    + html(q.getOrDefault("RelayState", "")) + "\"/></form></body></html>");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }
}
