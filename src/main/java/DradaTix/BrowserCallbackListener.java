/*
 * Runs a small HTTP server on the loopback address and captures the query parameters of a request
 * that carries any, with a later such request replacing them. Call start(), then loop on
 * waitOnce() while isWaiting() holds, then read getToken(), getParameter() or getError(), and
 * finally stop(). The handler thread stores the parsed map and calls notifyAll under this object's
 * monitor. waitOnce and the getters synchronize on that same monitor.
 */
package DradaTix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Listens on localhost for the browser's sign-in callback (http://localhost:port/?token=... or ?code=...&state=...). */
public class BrowserCallbackListener {
    private final int port;
    private HttpServer server;
    private Map<String, String> callback;

    public BrowserCallbackListener() {
        this(0);
    }

    /** Port 0 takes a free port. */
    public BrowserCallbackListener(int port) {
        this.port = port;
    }

    public void start() throws FunctionException {
        try {
            // Binding to the loopback address keeps the listener off other interfaces; a bind
            // failure becomes a FunctionException with the IOException as cause.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new FunctionException("Browser", "Authentication Listener Failed: " + e, e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // Splits the raw query on '&' and decodes each side of the first '=': "code=a%3Db&x"
        // yields code→"a=b" and x→"". A repeated name keeps its last value.
        for (String kv : raw == null ? new String[0] : raw.split("&"))
            query.put(URLDecoder.decode(kv.replaceAll("=.*", ""), StandardCharsets.UTF_8), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
        // The confirmation page is sent and the exchange closed before the callback is published,
        // so the browser gets its reply whatever the waiting thread does next.
        byte[] page = "<html><body>Your identity was confirmed. You can close this window.</body></html>".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        ex.getResponseBody().write(page);
        ex.close();
        // A request without query parameters is answered but leaves the waiting thread waiting.
        if (!query.isEmpty())
            synchronized (this) {
                callback = query;
                notifyAll();
            }
    }

    public boolean isRunning() {
        return server != null;
    }

    public synchronized boolean isWaiting() {
        return server != null && callback == null;
    }

    /** Waits up to a second for the callback. */
    public synchronized void waitOnce() throws InterruptedException {
        // wait releases the monitor so the handler can publish. It returns after the notify or
        // after one second, so callers loop on isWaiting(); once stopped or answered, it returns
        // at once.
        if (isWaiting())
            wait(1000);
    }

    /**
     * Reads the bound port from the running server, so with port 0 it reports the port the system
     * picked; call it between start() and stop().
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops with no grace period; afterwards isRunning and isWaiting are false, but the captured
     * parameters stay readable.
     */
    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public String getToken() {
        return getParameter("token");
    }

    public synchronized String getParameter(String name) {
        return callback == null ? null : callback.get(name);
    }

    /** The error the callback reported, or null. */
    public Exception getError() {
        // Only the error parameter is consulted; its text becomes the message of a
        // FunctionException.
        String error = getParameter("error");
        return error == null ? null : new FunctionException("Browser", error);
    }
}
