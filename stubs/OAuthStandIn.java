/*
 * Stand-in for an OAuth 2.0 authorization server (none can be had here). It serves:
 *   GET  /oauth/authorize?response_type=code&client_id&redirect_uri[&scope][&state][&code_challenge[&code_challenge_method=S256|plain]]
 *        -> asks for HTTP Basic sign-in (the login prompt), then 302 to redirect_uri?code=..&state=..
 *           (or ?error=..&error_description=..&state=..);
 *   POST /oauth/token (form; client by Basic auth or client_id/client_secret), grant_type authorization_code
 *        (code, redirect_uri, code_verifier), refresh_token or client_credentials
 *        -> {"access_token","token_type":"Bearer","expires_in","refresh_token","scope"} or {"error","error_description"}.
 * Access tokens are JWTs made by IdentityRegistry (iss = this server, sub = user, aud = client id, scope),
 * so the Snowflake stand-in can check them; a public client (no secret) must use PKCE.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthStandIn extends HttpStandIn {
    static final int SECONDS = 600;
    final Map<String, String> users = new ConcurrentHashMap<>(), clients = new ConcurrentHashMap<>();
    /** code -> client, redirect_uri, user, scope, challenge, method, expiry; refresh token -> client, user, scope */
    final Map<String, String[]> codes = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();

    public void addUser(String user, String password) { users.put(user, password); }

    /** A confidential client, or a public one when secret is null. */
    public void addClient(String id, String secret) { clients.put(id, secret == null ? "" : secret); }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/oauth/authorize")) authorize(ex, query(ex));
        else if (path.equals("/oauth/token") && ex.getRequestMethod().equals("POST")) token(ex, params(body(ex)));
        else send(ex, 404, "text/plain", "Not found");
    }

    void authorize(HttpExchange ex, Map<String, String> q) throws Exception {
        String client = q.getOrDefault("client_id", ""), redirect = q.get("redirect_uri"), state = q.get("state");
        // Any http or https redirect_uri is accepted for a known client, because no redirect URIs
        // are registered per client; OAuth servers match it against the URIs registered for that
        // client.
        if (!clients.containsKey(client) || redirect == null || !redirect.matches("https?://.+")) {
            send(ex, 400, "text/plain", "invalid_request: unknown client_id or bad redirect_uri");
            return;
        }
        String back = redirect + (redirect.contains("?") ? "&" : "?"), challenge = q.get("code_challenge");
        String method = q.getOrDefault("code_challenge_method", "plain"), error = null;
        if (!"code".equals(q.get("response_type"))) error = "unsupported_response_type&error_description=Only+code+is+supported";
        else if (challenge == null && clients.get(client).isEmpty()) error = "invalid_request&error_description=code_challenge+required";
        else if (!method.equals("S256") && !method.equals("plain")) error = "invalid_request&error_description=Bad+code_challenge_method";
        if (error == null) {
            String[] up = basic(ex);
            if (up == null || !up[1].equals(users.get(up[0]))) {
                challenge(ex, "OAuth");
                return;
            }
            String code = IdentityRegistry.randomId(24);
            // The requested scope is stored exactly as asked, and later granted as asked. No
            // per-client or per-user list narrows it or refuses it, as a real server may do.
            codes.put(code, new String[] {client, redirect, up[0], q.get("scope"), challenge, method, "" + (System.currentTimeMillis() + 60000)});
            back += "code=" + code;
        } else {
            back += "error=" + error;
        }
        ex.getResponseHeaders().set("Location", back + (state == null ? "" : "&state=" + enc(state)));
        ex.sendResponseHeaders(302, -1);
    }

    void token(HttpExchange ex, Map<String, String> f) throws Exception {
        String[] up = basic(ex);
        String client = up != null ? up[0] : f.getOrDefault("client_id", ""), secret = up != null ? up[1] : f.getOrDefault("client_secret", "");
        if (!secret.equals(clients.get(client))) {
            error(ex, 401, "invalid_client", "Client authentication failed.");
            return;
        }
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            String v = f.get("code_verifier");
            if (c == null || !c[0].equals(client) || !c[1].equals(f.get("redirect_uri")) || Long.parseLong(c[6]) < System.currentTimeMillis())
                error(ex, 400, "invalid_grant", "The code is invalid, expired, used, or for another client or redirect_uri.");
            else if (c[4] != null && (v == null || !c[4].equals(c[5].equals("plain") ? v : Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.US_ASCII))))))
                error(ex, 400, "invalid_grant", "The code_verifier does not match the code_challenge.");
            else issue(ex, client, c[2], c[3]);
        } else if (grant.equals("refresh_token")) {
            String[] r = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (r == null || !r[0].equals(client)) error(ex, 400, "invalid_grant", "The refresh token is invalid.");
            else issue(ex, client, r[1], r[2]);
        } else if (grant.equals("client_credentials") && !secret.isEmpty()) {
            issue(ex, client, null, f.get("scope"));
        } else {
            error(ex, 400, "unsupported_grant_type", "The grant type is not supported for this client.");
        }
    }

    void issue(HttpExchange ex, String client, String user, String scope) throws Exception {
        var claims = M.createObjectNode().put("iss", getUrl()).put("sub", user == null ? client : user).put("aud", client);
        if (scope != null) claims.put("scope", scope);
        var r = M.createObjectNode().put("access_token", IdentityRegistry.jwt(claims, SECONDS)).put("token_type", "Bearer").put("expires_in", SECONDS);
        if (user != null) {
            String refresh = IdentityRegistry.randomId(32);
            refreshTokens.put(refresh, new String[] {client, user, scope});
            r.put("refresh_token", refresh);
        }
        if (scope != null) r.put("scope", scope);
        json(ex, 200, r);
    }

    static void error(HttpExchange ex, int code, String error, String description) throws Exception {
        json(ex, code, M.createObjectNode().put("error", error).put("error_description", description));
    }
}
