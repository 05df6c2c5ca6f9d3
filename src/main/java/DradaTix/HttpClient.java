package DradaTix;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings of one HTTP request: URL, headers, compression, the statuses taken as success. */
class HttpClient {
    final HttpClient2 options;
    SessionLogger logger;
    String url, contentType, authorization, accept, compression = "gzip", retryExcludedHeaders;
    final Map<String, String> headers = new LinkedHashMap<>();
    int bufferSize = 65536, sends;
    int[] acceptedStatusCodes = {200, 201, 202, 204, 206};
    boolean retryFiltering;
    byte[] body;
    java.io.InputStream bodyStream;
    String signedHeaders = "";

    HttpClient(HttpClient2 options, SessionLogger logger) {
        this.options = options;
        this.logger = logger;
    }

    void setUrl(String url) { this.url = url; }

    void setContentType(String type) { contentType = type; }

    /** The Authorization header value; a bare "Basic" (no credentials) sends none. */
    void setAuthorization(String value) { authorization = value; }

    void setAccept(String type) { accept = type; }

    /** Nothing to do: java.net.http keeps connections alive by itself. */
    void setKeepAlive(boolean keepAlive) { }

    void setLogger(SessionLogger logger) { this.logger = logger; }

    void addHeader(String name, String value) { headers.put(name, value); }

    /** "gzip" asks for a compressed answer; a gzip answer is unpacked either way. */
    void setCompression(String compression) { this.compression = compression; }

    void setBufferSize(int size) { bufferSize = size; }

    int[] getAcceptedStatusCodes() { return acceptedStatusCodes; }

    void setAcceptedStatusCodes(int[] codes) { acceptedStatusCodes = codes; }

    /** When set, a request sent again leaves out the headers named by setRetryExcludedHeaders. */
    void setRetryFiltering(boolean on) { retryFiltering = on; }

    void setRetryExcludedHeaders(String names) { retryExcludedHeaders = names; }

    void setHeader(String name, String value) { headers.put(name, value); }

    void setBody(String text) { body = StringUtils.toBytes(text); }

    void setRequestStream(java.io.InputStream in) { bodyStream = in; }

    void setBodyStream(java.io.InputStream in) { bodyStream = in; }

    /** java.net.http sends a body read whole with its length, never chunked. */
    void setChunked(boolean chunked) { }

    /** This layer sends each request once; the callers retry. */
    void setAutoRetry(boolean retry) { }

    /** "AllowHTTPCompression=False" asks for an uncompressed answer. */
    void setConfig(String setting) {
        if (setting.replace(" ", "").equalsIgnoreCase("AllowHTTPCompression=False"))
            compression = "none";
    }

    /** The headers left out when the request is sent again. */
    String[] getHeaderExclusions() { return retryExcludedHeaders == null ? new String[0] : retryExcludedHeaders.split(","); }

    void setHeaderExclusions(String names) { retryExcludedHeaders = names; }

    void setExcludeHeaders(boolean on) { retryFiltering = on; }

    void excludeHeader(String name) { retryExcludedHeaders = retryExcludedHeaders == null ? name : retryExcludedHeaders + "," + name; }

    /** Headers carrying key material: they are sent, and left out when the request is sent again. */
    void setEncryptedHeaders(String names) { excludeHeader(names); }

    /** The headers a shared-key signature covers; SAS-signed requests (the only ones sent here) carry none. */
    String[] getSignedHeaders() { return signedHeaders.isEmpty() ? new String[0] : signedHeaders.split(","); }

    void setSignedHeaders(String names) { signedHeaders = names; }

    void enableSigning(boolean on) { }
}
