/*
 * Builds an AWS Signature Version 4 Authorization header. sign forms a canonical request from the
 * method, path, sorted query, lower-cased signed headers and payload hash. It then derives the
 * signing key by chaining HMAC-SHA256 over date, region, service and "aws4_request", and signs a
 * string made of the timestamp, scope and hash of the canonical request.
 */
package DradaTix;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** AWS Signature Version 4 signing of a request. */
public final class AwsSigner {
    private AwsSigner() {
    }

    public static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String extractHost(String url) {
        return URI.create(url).getHost();
    }

    /** The Authorization header that signs the request, its host and the headers given (x-amz-date among them) for the service. */
    public static String sign(String service, String keyId, String secret, SnowflakeDateTime now, String region,
                              String method, String url, String payload, Hashtable headers) throws Exception {
        URI uri = URI.create(url);
        TreeMap<String, String> signed = new TreeMap<>();
        signed.put("host", extractHost(url));
        // Header names are lower-cased and values trimmed; the TreeMap keeps names sorted as the
        // canonical form needs, and a given Host header replaces the host taken from the url.
        headers.forEach((k, v) -> signed.put(k.toString().toLowerCase(), v.toString().trim()));
        // The raw query is split on '&' and sorted as text, so "b=2&a=1" becomes "a=1&b=2"; the
        // encoding is left as it is in the url.
        String[] query = uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&");
        Arrays.sort(query);
        StringBuilder canonical = new StringBuilder(method).append('\n').append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                .append('\n').append(String.join("&", query)).append('\n');
        signed.forEach((k, v) -> canonical.append(k).append(':').append(v).append('\n'));
        String names = String.join(";", signed.keySet()), date = now.formatUtc("yyyyMMdd");
        String scope = date + "/" + region + "/" + service + "/aws4_request";
        canonical.append('\n').append(names).append('\n').append(sha256Hex(payload));
        // Key chain: the "AWS4" prefix plus the secret keys an HMAC of the date, and each result
        // keys the next HMAC over region, service and "aws4_request".
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), date);
        for (String part : new String[] {region, service, "aws4_request"})
            key = hmac(key, part);
        // The timestamp line comes from the x-amz-date header, while the scope date comes from
        // now, so callers pass the same moment in both.
        String toSign = "AWS4-HMAC-SHA256\n" + signed.get("x-amz-date") + "\n" + scope + "\n" + sha256Hex(canonical.toString());
        return "AWS4-HMAC-SHA256 Credential=" + keyId + "/" + scope + ", SignedHeaders=" + names + ", Signature=" + HexFormat.of().formatHex(hmac(key, toSign));
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
