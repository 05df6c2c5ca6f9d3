package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** One HTTP exchange of a request over java.net.http; the answer's body goes to the listener, or is kept. */
class ChunkDownloadTask {
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
    private final HttpClient request;
    private DownloadListener listener;
    private byte[] body;
    String method = "GET", errorResponse;
    byte[] response;

    ChunkDownloadTask(HttpClient request) {
        this.request = request;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Sends the request; an answer with a status not accepted, or no answer, throws. */
    void execute() throws FunctionException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(request.url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        int timeout = StringUtils.toInt(request.options.get("Timeout"), 0);
        if (timeout > 0)
            b.timeout(Duration.ofSeconds(timeout));
        if (body != null && request.contentType != null)
            b.header("Content-Type", request.contentType);
        if (request.accept != null)
            b.header("Accept", request.accept);
        if (request.authorization != null && !request.authorization.equals("Basic"))
            b.header("Authorization", request.authorization);
        if (!"none".equalsIgnoreCase(request.compression))
            b.header("Accept-Encoding", "gzip");
        boolean repeat = request.sends++ > 0;
        for (Map.Entry<String, String> h : request.headers.entrySet())
            if (!(repeat && request.retryFiltering && StringUtils.containsIgnoreCase("," + request.retryExcludedHeaders + ",", "," + h.getKey() + ",")))
                b.header(h.getKey(), h.getValue());
        if (request.logger != null)
            request.logger.log(3, LogLevel.CONNECTION, "{0} {1}", method, request.url);
        try {
            HttpResponse<InputStream> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = r.headers().firstValue("Content-Encoding").orElse("").equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(r.body()) : r.body()) {
                if (listener != null)
                    listener.onStatusCode(r.statusCode(), "");
                boolean accepted = false;
                for (int code : request.acceptedStatusCodes)
                    accepted |= code == r.statusCode();
                if (!accepted) {
                    errorResponse = StringUtils.fromBytes(in.readAllBytes());
                    throw ErrorFactory.httpError(r.statusCode(), errorResponse, r.headers().firstValue("Retry-After").orElse(null));
                }
                if (listener == null) {
                    response = in.readAllBytes();
                    return;
                }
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
        } catch (InterruptedException e) {
            throw new FunctionException("HTTP", "Interrupted: " + request.url, e);
        }
    }

    /** Drops the answer kept. */
    void close() {
        response = null;
    }
}
