/*
 * Shared registry of the sign-in stand-ins: it makes what the identity stand-ins hand out and lets
 * the Snowflake stand-in check what a client sends at login. JWTs (OAuth access tokens, Azure and
 * GCP identity tokens, OIDC tokens) are signed HS256 with a key made at start-up; AWS instance
 * credentials are kept by access key id, so an attestation's SigV4 signature can be checked; SAML
 * assertions are kept by id until used once. Checks throw SecurityException (unchecked).
 */
package stubs;

import static stubs.HttpStandIn.M;
import static stubs.HttpStandIn.html;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityRegistry {
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] KEY = bytes(32);
    static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    /** access key id -> secret key, session token, caller ARN */
    static final Map<String, String[]> AWS = new ConcurrentHashMap<>();
    /** assertion id -> user, expiry (epoch seconds) */
    static final Map<String, String[]> SAML = new ConcurrentHashMap<>();
    static final Pattern SIGV4 = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/sts/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]{64})");
    static final DateTimeFormatter AMZ = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private IdentityRegistry() { }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String randomId(int n) { return B64URL.encodeToString(bytes(n)); }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonNode read(byte[] json) {
        try {
            return M.readTree(json);
        } catch (java.io.IOException e) {
            throw new SecurityException("The token is not JSON.", e);
        }
    }

    /** A JWT of these claims, with iat and exp (now + seconds) added, signed HS256. */
    public static String jwt(ObjectNode claims, long seconds) throws Exception {
        long now = Instant.now().getEpochSecond();
        claims.put("iat", now).put("exp", now + seconds).put("jti", randomId(12));
        String s = B64URL.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64URL.encodeToString(M.writeValueAsBytes(claims));
        return s + "." + B64URL.encodeToString(hmac(KEY, s));
    }

    /** The claims of a JWT made here, once its signature and expiry are checked. */
    public static JsonNode verifyJwt(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(B64URL.encode(hmac(KEY, p[0] + "." + p[1])), p[2].getBytes(StandardCharsets.US_ASCII)))
            throw new SecurityException("The token's signature is invalid.");
        JsonNode c = read(Base64.getUrlDecoder().decode(p[1]));
        if (c.path("exp").asLong() < Instant.now().getEpochSecond()) throw new SecurityException("The token has expired.");
        return c;
    }

    /** Fresh instance credentials for a caller: access key id, secret key, session token. */
    static String[] awsCredentials(String arn) {
        String id = "ASIA" + hex(bytes(8)).toUpperCase(), secret = randomId(30), token = randomId(48);
        AWS.put(id, new String[] {secret, token, arn});
        return new String[] {id, secret, token};
    }

    static String header(JsonNode headers, String name) {
        for (Iterator<Map.Entry<String, JsonNode>> i = headers.fields(); i.hasNext();) {
            Map.Entry<String, JsonNode> e = i.next();
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue().path(0).asText();
        }
        return null;
    }

    /**
     * Checks an AWS workload-identity attestation (base64 JSON of a signed STS GetCallerIdentity
     * request: url, method, headers) as STS would, and returns the caller's ARN.
     */
    public static String awsCaller(String attestation) {
        JsonNode a = read(Base64.getDecoder().decode(attestation)), h = a.path("headers");
        URI u = URI.create(a.path("url").asText());
        Matcher m = SIGV4.matcher(String.valueOf(header(h, "Authorization")));
        if (!m.matches()) throw new SecurityException("The Authorization header is not a SigV4 signature.");
        String[] c = AWS.get(m.group(1));
        String date = String.valueOf(header(h, "x-amz-date")), region = m.group(3);
        if (c == null) throw new SecurityException("The security token included in the request is invalid.");
        if (!date.matches("\\d{8}T\\d{6}Z") || !date.startsWith(m.group(2)) || Duration.between(LocalDateTime.parse(date, AMZ)
                .toInstant(ZoneOffset.UTC), Instant.now()).abs().toMinutes() > 15)
            throw new SecurityException("The x-amz-date header is malformed or out of range: " + date);
        if (!c[1].equals(header(h, "x-amz-security-token")) || !u.getHost().equals(header(h, "host"))
                || !u.getHost().equals("sts." + region + ".amazonaws.com") || !("&" + u.getRawQuery()).contains("&Action=GetCallerIdentity"))
            throw new SecurityException("The request is not a GetCallerIdentity call signed for its host with its session token.");
        List<String> q = new ArrayList<>(Arrays.asList(u.getRawQuery().split("&")));
        Collections.sort(q);
        StringBuilder canon = new StringBuilder(a.path("method").asText()).append('\n')
                .append(u.getRawPath().isEmpty() ? "/" : u.getRawPath()).append('\n').append(String.join("&", q)).append('\n');
        for (String n : m.group(4).split(";")) canon.append(n).append(':').append(String.valueOf(header(h, n)).trim()).append('\n');
        canon.append('\n').append(m.group(4)).append('\n').append(hex(sha256("")));
        String scope = m.group(2) + "/" + region + "/sts/aws4_request";
        byte[] k = hmac(("AWS4" + c[0]).getBytes(StandardCharsets.UTF_8), m.group(2));
        for (String part : new String[] {region, "sts", "aws4_request"}) k = hmac(k, part);
        if (!hex(hmac(k, "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(canon.toString())))).equals(m.group(5)))
            throw new SecurityException("The request signature we calculated does not match the signature you provided.");
        return c[2];
    }

    /** A base64 SAML 2.0 response asserting this user, kept until it is used once. */
    static String saml(String issuer, String user, String recipient, int seconds) {
        String id = "_" + hex(bytes(16)), now = Instant.now().toString(), until = Instant.now().plusSeconds(seconds).toString();
        SAML.put(id, new String[] {user, until});
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_r" + id + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + html(recipient) + "\">"
                + "<saml:Issuer>" + html(issuer) + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
                + "</samlp:Status><saml:Assertion ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + html(issuer)
                + "</saml:Issuer><saml:Subject><saml:NameID>" + html(user)
                + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
                + until + "\" Recipient=\"" + html(recipient) + "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\""
                + now + "\" NotOnOrAfter=\"" + until + "\"/></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks a SAML response made here (the postback page or its base64 SAMLResponse) and returns its user; usable once. */
    public static String samlUser(String response) {
        Matcher f = Pattern.compile("SAMLResponse\"[^>]*value=\"([^\"]*)\"").matcher(response);
        String xml = new String(Base64.getMimeDecoder().decode(f.find() ? f.group(1) : response), StandardCharsets.UTF_8);
        Matcher a = Pattern.compile("<saml:Assertion ID=\"([^\"]+)\".*<saml:NameID[^>]*>([^<]*)</saml:NameID>", Pattern.DOTALL).matcher(xml);
        String[] s = a.find() ? SAML.remove(a.group(1)) : null;
        if (s == null || !html(s[0]).equals(a.group(2)) || Instant.parse(s[1]).isBefore(Instant.now()))
            throw new SecurityException("The SAML response is not valid.");
        return s[0];
    }
}
