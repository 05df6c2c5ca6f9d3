/*
 * Base of the sign-in stand-ins (Okta, OAuth server, cloud metadata, browser): a local HTTP server
 * on the loopback address, with the request and response helpers they share. Not a stand-in itself.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpStandIn {
    static final ObjectMapper M = new ObjectMapper();
    HttpServer server;

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); }

    protected abstract void handle(HttpExchange ex) throws Exception;

    /** Parses a query string or a url-encoded form. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        return m;
    }

    static Map<String, String> query(HttpExchange ex) { return params(ex.getRequestURI().getRawQuery()); }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user and password of an HTTP Basic Authorization header, or null. */
    static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 ? up : null;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    static void json(HttpExchange ex, int code, Object node) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, code, "application/json", M.writeValueAsString(node));
    }

    /** Asks the caller to sign in, as a server does before a login prompt. */
    static void challenge(HttpExchange ex, String realm) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        send(ex, 401, "text/plain", "Sign-in required");
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
