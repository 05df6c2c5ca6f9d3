package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

/** One HTTP exchange of a request over java.net.http; the answer's body goes to the listener, or is kept. */
class ChunkDownloadTask {
    /**
     * Shared by all tasks and only touched inside the synchronized http().
     */
    private static java.net.http.HttpClient HTTP;
    private final HttpClient request;
    private DownloadListener listener;
    private byte[] body;
    String method = "GET", errorResponse;
    byte[] response;
    private final Hashtable<String, String> headers = new Hashtable<>();
    private volatile CompletableFuture<HttpResponse<InputStream>> pending;
    private volatile boolean cancelled;

    ChunkDownloadTask(HttpClient request) {
        this.request = request;
    }

    /** keep: the answer's body is kept for the caller (there is no listener). */
    ChunkDownloadTask(HttpClient request, boolean keep) {
        this(request);
    }

    void writeBody(byte[] body) {
        this.body = body;
    }

    void setPayload(byte[] body) {
        this.body = body;
    }

    void writeText(String text) {
        body = StringUtils.toBytes(text);
    }

    /** Sends the request as HEAD: only the answer's headers come back. */
    void executeHead() throws FunctionException {
        method = "HEAD";
        execute();
    }

    /** The headers of the answer, by name (first value). */
    Hashtable<String, String> getHeaders() {
        return headers;
    }

    Hashtable<String, String> getResponseHeaders() {
        return headers;
    }

    /** Gives up the request under way, or the next one. */
    void cancel() {
        cancelled = true;
        CompletableFuture<?> f = pending;
        if (f != null)
            f.cancel(true);
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Sends the request; an answer with a status not accepted, or no answer, throws. */
    void execute() throws FunctionException {
        // Body order: the one set here, else the request's stream read in full, else request.body.
        if (body == null && request.bodyStream != null)
            try {
                body = request.bodyStream.readAllBytes();
            } catch (IOException e) {
                throw new FunctionException("HTTP", request.url + ": " + e, e);
            }
        if (body == null)
            body = request.body;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(request.url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Timeout is in seconds; 0 or an unreadable value means no timeout.
        int timeout = StringUtils.toInt(request.options.get("Timeout"), 0);
        if (timeout > 0)
            b.timeout(Duration.ofSeconds(timeout));
        if (body != null && request.contentType != null)
            b.header("Content-Type", request.contentType);
        if (request.accept != null)
            b.header("Accept", request.accept);
        // A bare "Basic" with no credentials is not sent.
        if (request.authorization != null && !request.authorization.equals("Basic"))
            b.header("Authorization", request.authorization);
        // gzip is asked for unless compression is "none"; the answer is unpacked below.
        if (!"none".equalsIgnoreCase(request.compression))
            b.header("Accept-Encoding", "gzip");
        // sends counts every try; on repeats, headers named in retryExcludedHeaders are dropped,
        // and the commas around both sides match whole names only.
        boolean repeat = request.sends++ > 0;
        // java.net.http rejects a Connection header, so it is always skipped.
        for (Map.Entry<String, String> h : request.headers.entrySet())
            if (!h.getKey().equalsIgnoreCase("Connection") && !(repeat && request.retryFiltering && StringUtils.containsIgnoreCase("," + request.retryExcludedHeaders + ",", "," + h.getKey() + ",")))
                b.header(h.getKey(), h.getValue());
        if (request.logger != null)
            request.logger.log(3, LogLevel.CONNECTION, "{0} {1}", method, request.url);
        try {
            if (cancelled)
                throw new InterruptedException();
            pending = http().sendAsync(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            HttpResponse<InputStream> r = pending.get();
            // Only the first value of each header is kept.
            r.headers().map().forEach((k, v) -> headers.put(k, v.get(0)));
            // A HEAD answer has no body, so it is never unpacked.
            try (InputStream in = !method.equals("HEAD") && r.headers().firstValue("Content-Encoding").orElse("").equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(r.body()) : r.body()) {
                if (listener != null)
                    listener.onStatusCode(r.statusCode(), "");
                boolean accepted = false;
                for (int code : request.acceptedStatusCodes)
                    accepted |= code == r.statusCode();
                // A rejected status keeps the body in errorResponse and passes Retry-After to the
                // error.
                if (!accepted) {
                    errorResponse = StringUtils.fromBytes(in.readAllBytes());
                    throw ErrorFactory.httpError(r.statusCode(), errorResponse, r.headers().firstValue("Retry-After").orElse(null));
                }
                if (listener == null) {
                    response = in.readAllBytes();
                    return;
                }
                // Streams the body as block 1 in bufferSize pieces until read returns -1.
                listener.onBlockStart(1);
                byte[] buf = new byte[request.bufferSize];
                for (int n; (n = in.read(buf)) > 0; )
                    listener.onDataBlock(1, buf, 0, n);
                listener.onBlockEnd(1);
            }
        } catch (IOException e) {
            if (listener != null)
                listener.onError(-1, e.toString());
            throw new FunctionException("HTTP", request.url + ": " + e, e);
        } catch (InterruptedException | java.util.concurrent.CancellationException e) {
            throw new FunctionException("HTTP", "Interrupted: " + request.url, e);
        } catch (java.util.concurrent.ExecutionException e) {
            if (listener != null)
                listener.onError(-1, e.getCause().toString());
            throw new FunctionException("HTTP", request.url + ": " + e.getCause(), e.getCause());
        }
    }

    /** Drops the answer kept. */
    void close() {
        response = null;
    }

    /** The shared client, made again when the default TLS context was replaced. */
    private static synchronized java.net.http.HttpClient http() throws FunctionException {
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getDefault();
            if (HTTP == null || HTTP.sslContext() != tls)
                HTTP = java.net.http.HttpClient.newBuilder().sslContext(tls)
                        .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
            return HTTP;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new FunctionException("HTTP", e.toString(), e);
        }
    }
}
