/*
 * Stand-in for cloud object storage (Amazon S3, Azure Blob Storage, Google Cloud Storage), since the real
 * services can't be had here. It keeps uploads in memory with their metadata and serves them back byte for byte:
 *  - S3, path style (/bucket/key) and virtual-host style (bucket.s3.<region>..., bucket.localhost): PUT, GET
 *    (Range, partNumber), HEAD, DELETE with x-amz-meta-* metadata, ListObjects (prefix, marker, max-keys,
 *    encoding-type=url). It checks x-amz-content-sha256 against the body, and the SigV4 signature when the
 *    secret of the access key was given with addKey.
 *  - Azure Blob (account.blob.<endpoint>/container/blob?<SAS>): Put Block, Put Block List, Set Blob Metadata,
 *    Get Blob, Get Blob Properties, Delete Blob, List Blobs; a SAS (sig) is required, an expired one (se) refused.
 *  - GCS JSON API with a Bearer token (POST /upload/storage/v1/b/{bucket}/o?uploadType=media&name=...,
 *    GET /storage/v1/b/{bucket}/o/{name}[?alt=media], DELETE), and the XML API of signed URLs
 *    (storage.googleapis.com/bucket/object?X-Goog-Signature=...), both with x-goog-meta-* metadata.
 * Buckets and containers exist as soon as they are named.
 * The port is also an HTTP proxy: a client sending its https requests through it (e.g. https.proxyHost=localhost,
 * https.proxyPort=<port>) gets for each CONNECT a TLS tunnel under a certificate made for the requested host and
 * signed by this stand-in's CA, which sslContext() trusts; so bucket.s3..., account.blob.core.windows.net and
 * storage.googleapis.com need no name lookup. The port also takes plain HTTP and TLS as "localhost" directly.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class ObjectStoreStandIn {
    /** A stored object: its bytes, its user metadata (names without the x-amz-meta- etc. prefix) and content type. */
    public static class Blob {
        public final byte[] data;
        public final Map<String, String> meta;
        public final String type;
        final long time = System.currentTimeMillis();

        Blob(byte[] data, Map<String, String> meta, String type) {
            this.data = data; this.meta = meta; this.type = type == null ? "application/octet-stream" : type;
        }
        String etag() { return "\"" + hex(digest("MD5", data)) + "\""; }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private final Map<String, ConcurrentSkipListMap<String, Blob>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> uncommitted = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, SSLContext> serverContexts = new ConcurrentHashMap<>();
    private KeyPair caKey, leafKey;
    private X509Certificate caCert;
    private ServerSocket front;
    private HttpServer inner;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        ObjectStoreStandIn s = new ObjectStoreStandIn();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8091));
        System.out.println("Object store stand-in on port " + s.getPort() + " (HTTP proxy, plain HTTP and TLS)");
    }

    public void start(int port) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        caKey = g.generateKeyPair();
        leafKey = g.generateKeyPair();
        caCert = certificate("CN=Object store stand-in CA", caKey.getPublic(), null);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "object-store"); t.setDaemon(true); return t; });
        inner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        inner.createContext("/", this::handle);
        inner.setExecutor(pool);
        inner.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!front.isClosed()) {
                try { Socket s = front.accept(); pool.execute(() -> accept(s)); } catch (IOException e) { }
            }
        });
    }

    public int getPort() { return front.getLocalPort(); }

    public void stop() {
        try { front.close(); } catch (IOException e) { }
        inner.stop(0);
        pool.shutdownNow();
    }

    /** A client TLS context that trusts the certificates this stand-in serves. */
    public SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c;
    }

    /** Lets this stand-in check SigV4 signatures made with this access key. */
    public void addKey(String accessKey, String secretKey) { secrets.put(accessKey, secretKey); }

    /** The objects of a bucket (S3, GCS) or container (Azure) whose keys start with the prefix, by key. */
    public SortedMap<String, Blob> list(String bucket, String prefix) {
        ConcurrentSkipListMap<String, Blob> b = bucket(bucket);
        return prefix == null || prefix.isEmpty() ? b : b.subMap(prefix, prefix + Character.MAX_VALUE);
    }

    public boolean remove(String bucket, String key) { return bucket(bucket).remove(key) != null; }

    private ConcurrentSkipListMap<String, Blob> bucket(String name) { return buckets.computeIfAbsent(name, k -> new ConcurrentSkipListMap<>()); }

    // ---------------------------------------------------------------- proxy and TLS

    private void accept(Socket s) {
        try {
            InputStream in = s.getInputStream();
            int b = in.read();
            if (b == 0x16) {
                relay(tls(s, new ByteArrayInputStream(new byte[]{(byte) b}), "localhost"), null);
            } else if (b == 'C') {
                String target = line(in).split(" ")[1];
                while (!line(in).isEmpty()) { }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                String host = target.substring(0, target.lastIndexOf(':')).replace("[", "").replace("]", "");
                relay(tls(s, null, host), null);
            } else if (b >= 0) {
                relay(s, new byte[]{(byte) b});
            }
        } catch (Exception e) {
            try { s.close(); } catch (IOException x) { }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private Socket tls(Socket s, InputStream consumed, String host) throws Exception {
        SSLContext ctx = serverContexts.computeIfAbsent(host, h -> {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                X509Certificate leaf = certificate("CN=" + h, leafKey.getPublic(), h);
                ks.setKeyEntry("k", leafKey.getPrivate(), new char[0], new Certificate[]{leaf, caCert});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[0]);
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(kmf.getKeyManagers(), null, null);
                return c;
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
        SSLSocket t = (SSLSocket) ctx.getSocketFactory().createSocket(s, consumed, true);
        t.setUseClientMode(false);
        t.startHandshake();
        return t;
    }

    private X509Certificate certificate(String subject, PublicKey key, String host) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Object store stand-in CA"),
            BigInteger.valueOf(System.nanoTime()), new Date(now - 3600_000L),
            new Date(now + 86400_000L * 30), new X500Name(subject), key);
        if (host == null) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            List<GeneralName> names = new ArrayList<>();
            boolean ip = host.matches("[0-9.]+") || host.contains(":");
            names.add(new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, host));
            if (host.equals("localhost")) names.add(new GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().getHostAddress()));
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate())));
    }

    /** Passes the (decrypted) connection on to the HTTP server inside. */
    private void relay(Socket client, byte[] first) throws IOException {
        Socket back = new Socket(InetAddress.getLoopbackAddress(), inner.getAddress().getPort());
        pool.execute(() -> pipe(back, client));
        if (first != null) back.getOutputStream().write(first);
        pipe(client, back);
    }

    private static void pipe(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException e) { }
        try { from.close(); } catch (IOException e) { }
        try { to.close(); } catch (IOException e) { }
    }

    // ---------------------------------------------------------------- requests

    private class Req {
        final HttpExchange x;
        final String method, path, host;
        final Map<String, String> q = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            String h = Objects.toString(x.getRequestHeaders().getFirst("Host"), "localhost");
            host = h.startsWith("[") ? h.substring(1, h.indexOf(']')) : h.replaceFirst(":\\d+$", "");
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    if (!p.isEmpty()) q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
                }
            }
            body = x.getRequestBody().readAllBytes();
        }
        String h(String name) { return x.getRequestHeaders().getFirst(name); }

        Map<String, String> meta(String prefix) {
            Map<String, String> m = new TreeMap<>();
            x.getRequestHeaders().forEach((k, v) -> {
                if (k.toLowerCase().startsWith(prefix)) m.put(k.substring(prefix.length()).toLowerCase(), v.get(0));
            });
            return m;
        }
        void send(int code, String type, byte[] data) throws IOException {
            Headers r = x.getResponseHeaders();
            if (type != null) r.set("Content-Type", type);
            if (method.equals("HEAD")) {
                if (data != null) r.set("Content-Length", String.valueOf(data.length));
                x.sendResponseHeaders(code, -1);
            } else if (data == null || data.length == 0) {
                x.sendResponseHeaders(code, -1);
            } else {
                x.sendResponseHeaders(code, data.length);
                x.getResponseBody().write(data);
            }
        }
        void xml(int code, String xml) throws IOException {
            send(code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
        }
        void error(int code, String err, String message) throws IOException {
            if (x.getRequestHeaders().containsKey("x-ms-version")) x.getResponseHeaders().set("x-ms-error-code", err);
            if (method.equals("HEAD")) send(code, null, null);
            else xml(code, "<Error><Code>" + err + "</Code><Message>" + esc(message) + "</Message></Error>");
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Req r = new Req(x);
            if (r.h("x-ms-version") != null || r.q.containsKey("comp") || r.q.containsKey("restype") || r.host.contains(".blob.")) azure(r);
            else if (r.path.startsWith("/upload/storage/v1/b/") || r.path.startsWith("/storage/v1/b/")) gcsJson(r);
            else s3(r, r.host.endsWith("storage.googleapis.com") || r.q.containsKey("X-Goog-Signature") ? "x-goog-meta-" : "x-amz-meta-");
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    /** Sends the object's bytes, or the part a Range header asks for. */
    private void serve(Req r, Blob b, String metaPrefix, Map<String, String> extra) throws IOException {
        Headers h = r.x.getResponseHeaders();
        h.set("ETag", b.etag());
        h.set("Last-Modified", RFC1123.format(Instant.ofEpochMilli(b.time)));
        h.set("Accept-Ranges", "bytes");
        extra.forEach(h::set);
        b.meta.forEach((k, v) -> h.set(metaPrefix + k, v));
        String range = r.h(r.h("x-ms-range") != null ? "x-ms-range" : "Range");
        int from = 0, to = b.data.length - 1;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.lookingAt() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, b.data.length - Integer.parseInt(m.group(2)));
            else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= b.data.length) { h.set("Content-Range", "bytes */" + b.data.length); r.error(416, "InvalidRange", "The requested range is not satisfiable"); return; }
        } else if (!"1".equals(r.q.get("partNumber"))) {
            r.send(200, b.type, b.data);
            return;
        }
        h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.data.length);
        r.send(206, b.type, Arrays.copyOfRange(b.data, from, to + 1));
    }

    // ---------------------------------------------------------------- S3 and GCS XML API

    private void s3(Req r, String metaPrefix) throws Exception {
        boolean gcs = metaPrefix.startsWith("x-goog");
        String bucket = null, key;
        for (String suffix : new String[]{".s3.", ".s3-", ".storage.googleapis.com"}) {
            int i = r.host.indexOf(suffix);
            if (i > 0 && bucket == null) bucket = r.host.substring(0, i);
        }
        if (bucket == null && r.host.endsWith(".localhost")) bucket = r.host.substring(0, r.host.length() - 10);
        if (bucket != null) {
            key = r.path.substring(1);
        } else {
            String p = r.path.substring(1);
            int i = p.indexOf('/');
            bucket = i < 0 ? p : p.substring(0, i);
            key = i < 0 ? "" : p.substring(i + 1);
        }
        String auth = r.h("Authorization");
        if (auth == null && !r.q.containsKey("X-Amz-Signature") && !r.q.containsKey("X-Goog-Signature")) {
            r.error(403, "AccessDenied", "Access Denied");
            return;
        }
        // Signatures are checked only in the AWS4-HMAC-SHA256 Authorization header, and only for
        // access keys given to addKey. An unknown access key, another Authorization scheme, or an
        // X-Amz-Signature or X-Goog-Signature query string passes without any check of the
        // signature. S3 and GCS verify every signature and reject unknown keys.
        if (auth != null && auth.startsWith("AWS4-HMAC-SHA256") && !checkSigV4(r, auth)) return;
        if (!gcs) r.x.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        if (gcs && r.q.containsKey("X-Goog-Date") && Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").parse(r.q.get("X-Goog-Date")))
                .plusSeconds(Long.parseLong(r.q.getOrDefault("X-Goog-Expires", "604800"))).isBefore(Instant.now())) {
            r.error(400, "ExpiredToken", "Invalid argument.");
            return;
        }
        if (bucket.isEmpty()) { r.error(400, "InvalidRequest", "No bucket given"); return; }
        ConcurrentSkipListMap<String, Blob> objects = bucket(bucket);
        if (key.isEmpty()) {
            // A GET on a bucket always answers in the ListObjects version 1 form. It ignores
            // list-type=2 and delimiter, so it gives no CommonPrefixes, where S3 honours both. Any
            // other bucket-level request gets an empty 200.
            if (r.method.equals("GET")) s3List(r, bucket);
            else r.send(200, null, null);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        switch (r.method) {
            case "PUT": {
                String sha = r.h("x-amz-content-sha256");
                if (sha != null && sha.matches("[0-9a-fA-F]{64}") && !sha.equalsIgnoreCase(hex(digest("SHA-256", r.body)))) {
                    r.error(400, "XAmzContentSHA256Mismatch", "The provided 'x-amz-content-sha256' header does not match what was computed.");
                    return;
                }
                // The body is stored exactly as sent: an aws-chunked streaming upload keeps its
                // chunk framing and chunk signatures, which S3 strips. Content-MD5 is not
                // compared, where S3 answers BadDigest on a mismatch.
                Blob b = new Blob(r.body, r.meta(metaPrefix), r.h("Content-Type"));
                objects.put(key, b);
                r.x.getResponseHeaders().set("ETag", b.etag());
                r.send(200, null, null);
                return;
            }
            case "DELETE":
                objects.remove(key);
                r.send(204, null, null);
                return;
            case "GET":
            case "HEAD": {
                Blob b = objects.get(key);
                if (b == null) { r.error(404, "NoSuchKey", "The specified key does not exist."); return; }
                if (gcs) {
                    extra.put("x-goog-hash", gcsHash(b));
                    extra.put("x-goog-stored-content-length", String.valueOf(b.data.length));
                    extra.put("x-goog-generation", String.valueOf(b.time));
                }
                serve(r, b, metaPrefix, extra);
                return;
            }
            // POST, which carries multipart upload's initiate and complete calls, gets 405 here,
            // though S3 supports them. A part PUT with uploadId is stored as the whole object
            // under its key.
            default:
                r.error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void s3List(Req r, String bucket) throws IOException {
        String prefix = r.q.getOrDefault("prefix", ""), after = r.q.getOrDefault("marker", ""), last = null;
        boolean url = "url".equals(r.q.get("encoding-type")), truncated = false;
        // max-keys is used as given, even above 1000, where S3 returns at most 1000 keys per page.
        int max = Integer.parseInt(r.q.getOrDefault("max-keys", "1000")), n = 0;
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, Blob> e : list(bucket, prefix).entrySet()) {
            if (e.getKey().compareTo(after) <= 0) continue;
            if (n++ == max) { truncated = true; break; }
            last = e.getKey();
            items.append("<Contents><Key>").append(s3Key(last, url)).append("</Key><LastModified>")
                .append(Instant.ofEpochMilli(e.getValue().time)).append("</LastModified><ETag>").append(esc(e.getValue().etag()))
                .append("</ETag><Size>").append(e.getValue().data.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        // NextMarker is sent whenever the list is truncated, while S3 sends it only when a
        // delimiter was given.
        r.xml(200, "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + esc(bucket) + "</Name><Prefix>"
            + s3Key(prefix, url) + "</Prefix><Marker>" + esc(after) + "</Marker><MaxKeys>" + max + "</MaxKeys>"
            + (url ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>" + truncated + "</IsTruncated>"
            + (truncated ? "<NextMarker>" + s3Key(last, url) + "</NextMarker>" : "") + items + "</ListBucketResult>");
    }

    /** S3's encoding-type=url form: form-encoded, but '/' and '*' stay. */
    private static String s3Key(String k, boolean url) {
        return url ? URLEncoder.encode(k, StandardCharsets.UTF_8).replace("%2F", "/").replace("%2A", "*") : esc(k);
    }

    private boolean checkSigV4(Req r, String auth) throws Exception {
        Matcher m = Pattern.compile("Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,\\s*SignedHeaders=([^,]+),\\s*Signature=([0-9a-f]+)").matcher(auth);
        if (!m.find()) { r.error(400, "AuthorizationHeaderMalformed", "The authorization header is malformed."); return false; }
        String secret = secrets.get(m.group(1));
        if (secret == null) return true;
        StringBuilder c = new StringBuilder(r.method).append('\n').append(r.x.getRequestURI().getRawPath()).append('\n');
        String raw = r.x.getRequestURI().getRawQuery();
        List<String> pairs = new ArrayList<>(raw == null ? List.of() : Arrays.asList(raw.split("&")));
        pairs.removeIf(String::isEmpty);
        pairs.replaceAll(p -> p.contains("=") ? p : p + "=");
        Collections.sort(pairs);
        c.append(String.join("&", pairs)).append('\n');
        for (String name : m.group(5).split(";")) {
            List<String> v = r.x.getRequestHeaders().get(name);
            // Header values are only trimmed here. SigV4 also collapses inner runs of spaces to
            // one, so a value with repeated inner spaces signed by a real client will not match.
            c.append(name).append(':').append(v == null ? "" : String.join(",", v).trim()).append('\n');
        }
        c.append('\n').append(m.group(5)).append('\n').append(r.h("x-amz-content-sha256"));
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        // x-amz-date is only part of the signed string and is never compared with the clock, so an
        // old signed request still passes. S3 refuses one that is too far off with
        // RequestTimeTooSkewed.
        String toSign = "AWS4-HMAC-SHA256\n" + r.h("x-amz-date") + "\n" + scope + "\n" + hex(digest("SHA-256", c.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] k = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{m.group(2), m.group(3), m.group(4), "aws4_request", toSign}) k = hmac(k, part);
        if (hex(k).equals(m.group(6))) return true;
        r.error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.\nStringToSign:\n"
            + toSign + "\nCanonicalRequest:\n" + c);
        return false;
    }

    // ---------------------------------------------------------------- Azure Blob

    private void azure(Req r) throws Exception {
        Headers h = r.x.getResponseHeaders();
        h.set("x-ms-request-id", UUID.randomUUID().toString());
        h.set("x-ms-version", Objects.toString(r.h("x-ms-version"), "2019-12-12"));
        String se = r.q.get("se");
        // Only the presence of sig is checked, not its value, the signed start time st or the
        // permissions sp. A request authorised by a Shared Key or bearer Authorization header
        // without a SAS is refused with 401, while Azure accepts those.
        if (!r.q.containsKey("sig")) {
            r.error(401, "NoAuthenticationInformation", "Server failed to authenticate the request.");
            return;
        }
        if (se != null && Instant.parse(se.length() == 10 ? se + "T00:00:00Z" : se).isBefore(Instant.now())) {
            r.error(403, "AuthenticationFailed", "Signed expiry time [" + se + "] must be after signed start time [" + Instant.now() + "]");
            return;
        }
        String p = r.path.substring(1), comp = r.q.getOrDefault("comp", "");
        int i = p.indexOf('/');
        String container = i < 0 ? p : p.substring(0, i), blob = i < 0 ? "" : p.substring(i + 1);
        ConcurrentSkipListMap<String, Blob> objects = bucket(container);
        Blob b = objects.get(blob), stored = null;
        String m = r.method + " " + comp;
        // Listing returns every matching blob in one page with an empty NextMarker, and ignores
        // marker, maxresults and delimiter. Azure pages results and groups them by delimiter.
        if ("container".equals(r.q.get("restype")) && m.equals("GET list")) {
            azureList(r, container, blob + r.q.getOrDefault("prefix", ""));
            return;
        } else if (m.equals("PUT block")) {
            uncommitted.computeIfAbsent(p, k -> new ConcurrentHashMap<>()).put(r.q.getOrDefault("blockid", ""), r.body);
            r.send(201, null, null);
            return;
        } else if (m.equals("PUT blocklist")) {
            Map<String, byte[]> pending = uncommitted.getOrDefault(p, Map.of());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Both Latest and Uncommitted ids are looked up only among blocks not yet committed,
            // and Committed entries are not read at all. A block list that reuses an existing
            // blob's blocks therefore fails or drops them, where Azure includes them.
            Matcher ids = Pattern.compile("<(Latest|Uncommitted)>([^<]*)<").matcher(new String(r.body, StandardCharsets.UTF_8));
            while (ids.find()) {
                if (!pending.containsKey(ids.group(2))) { r.error(400, "InvalidBlockList", "The specified block list is invalid."); return; }
                data.write(pending.get(ids.group(2)));
            }
            uncommitted.remove(p);
            stored = new Blob(data.toByteArray(), r.meta("x-ms-meta-"), r.h("x-ms-blob-content-type"));
        } else if (!m.matches("PUT metadata|(GET|HEAD|DELETE) ")) {
            r.error(405, "UnsupportedHttpVerb", "The resource doesn't support specified Http Verb.");
            return;
        } else if (b == null) {
            r.error(404, "BlobNotFound", "The specified blob does not exist.");
            return;
        } else if (m.equals("PUT metadata")) {
            stored = new Blob(b.data, r.meta("x-ms-meta-"), b.type);
        } else if (m.equals("DELETE ")) {
            objects.remove(blob);
            r.send(202, null, null);
            return;
        } else {
            serve(r, b, "x-ms-meta-", Map.of("x-ms-blob-type", "BlockBlob", "Content-MD5", Base64.getEncoder().encodeToString(digest("MD5", b.data))));
            return;
        }
        objects.put(blob, stored);
        h.set("ETag", stored.etag());
        h.set("Last-Modified", RFC1123.format(Instant.ofEpochMilli(stored.time)));
        h.set("x-ms-request-server-encrypted", "true");
        r.send(comp.equals("metadata") ? 200 : 201, null, null);
    }

    private void azureList(Req r, String container, String prefix) throws IOException {
        StringBuilder x = new StringBuilder("<EnumerationResults ServiceEndpoint=\"https://").append(esc(r.h("Host"))).append("/\" ContainerName=\"")
            .append(esc(container)).append("\"><Prefix>").append(esc(prefix)).append("</Prefix><Blobs>");
        list(container, prefix).forEach((k, b) -> x.append("<Blob><Name>").append(esc(k)).append("</Name><Properties><Last-Modified>")
            .append(RFC1123.format(Instant.ofEpochMilli(b.time))).append("</Last-Modified><Etag>").append(esc(b.etag()))
            .append("</Etag><Content-Length>").append(b.data.length).append("</Content-Length><Content-Type>").append(esc(b.type))
            .append("</Content-Type><BlobType>BlockBlob</BlobType></Properties></Blob>"));
        r.xml(200, x.append("</Blobs><NextMarker /></EnumerationResults>").toString());
    }

    // ---------------------------------------------------------------- GCS JSON API

    private void gcsJson(Req r) throws Exception {
        String auth = r.h("Authorization");
        // Any non-empty Bearer token is accepted without being checked, unlike GCS, which
        // validates it.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() < 8) {
            gcsError(r, 401, "Anonymous caller does not have storage.objects access.");
            return;
        }
        boolean upload = r.path.startsWith("/upload/");
        String rest = r.path.substring(upload ? 21 : 14);
        int o = rest.indexOf("/o");
        if (o < 0) { gcsError(r, 404, "Not Found"); return; }
        String bucket = rest.substring(0, o), name = rest.length() > o + 3 ? rest.substring(o + 3) : null;
        ConcurrentSkipListMap<String, Blob> objects = bucket(bucket);
        if (upload && r.method.equals("POST")) {
            name = r.q.get("name");
            // Only simple media uploads are taken. Multipart and resumable uploads, which GCS also
            // offers, get 400.
            if (name == null || !"media".equals(r.q.get("uploadType"))) { gcsError(r, 400, "Upload requires uploadType=media and a name."); return; }
            Blob b = new Blob(r.body, r.meta("x-goog-meta-"), r.h("Content-Type"));
            objects.put(name, b);
            r.send(200, "application/json", JSON.writeValueAsBytes(gcsResource(bucket, name, b)));
        } else if (name == null && r.method.equals("GET")) {
            ObjectNode list = JSON.createObjectNode().put("kind", "storage#objects");
            // All matching objects come back in one response: pageToken, maxResults and delimiter
            // are ignored and no nextPageToken is given.
            for (Map.Entry<String, Blob> e : list(bucket, r.q.get("prefix")).entrySet())
                list.withArray("items").add(gcsResource(bucket, e.getKey(), e.getValue()));
            r.send(200, "application/json", JSON.writeValueAsBytes(list));
        } else if (name != null && (r.method.equals("GET") || r.method.equals("DELETE"))) {
            Blob b = objects.get(name);
            if (b == null) { gcsError(r, 404, "No such object: " + bucket + "/" + name); return; }
            if (r.method.equals("DELETE")) {
                objects.remove(name);
                r.send(204, null, null);
            } else if ("media".equals(r.q.get("alt"))) {
                serve(r, b, "x-goog-meta-", Map.of("x-goog-hash", gcsHash(b), "x-goog-generation", String.valueOf(b.time),
                    "x-goog-stored-content-length", String.valueOf(b.data.length)));
            } else {
                r.send(200, "application/json", JSON.writeValueAsBytes(gcsResource(bucket, name, b)));
            }
        } else {
            gcsError(r, 405, "Method not allowed");
        }
    }

    private static ObjectNode gcsResource(String bucket, String name, Blob b) {
        ObjectNode n = JSON.createObjectNode().put("kind", "storage#object").put("id", bucket + "/" + name + "/" + b.time)
            .put("name", name).put("bucket", bucket).put("generation", String.valueOf(b.time)).put("contentType", b.type)
            .put("size", String.valueOf(b.data.length)).put("md5Hash", Base64.getEncoder().encodeToString(digest("MD5", b.data)))
            .put("crc32c", crc32c(b)).put("etag", b.etag()).put("updated", Instant.ofEpochMilli(b.time).toString());
        if (!b.meta.isEmpty()) b.meta.forEach(n.putObject("metadata")::put);
        return n;
    }

    private static void gcsError(Req r, int code, String message) throws IOException {
        ObjectNode e = JSON.createObjectNode();
        e.putObject("error").put("code", code).put("message", message);
        r.send(code, "application/json", JSON.writeValueAsBytes(e));
    }

    private static String gcsHash(Blob b) {
        return "crc32c=" + crc32c(b) + ",md5=" + Base64.getEncoder().encodeToString(digest("MD5", b.data));
    }

    private static String crc32c(Blob b) {
        CRC32C c = new CRC32C();
        c.update(b.data);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) c.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] digest(String alg, byte[] data) {
        try { return MessageDigest.getInstance(alg).digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) { return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b)); }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
