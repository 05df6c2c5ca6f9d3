/*
 * Stand-in for the cloud instance metadata services (AWS IMDS and Azure IMDS at 169.254.169.254, GCP at
 * metadata.google.internal), which can't be had off the cloud. One server answers all three path sets:
 *   AWS:   PUT /latest/api/token (X-aws-ec2-metadata-token-ttl-seconds) -> session token;
 *          GET /latest/meta-data/iam/security-credentials/ -> role name; .../{role} -> fresh credentials JSON;
 *          GET /latest/meta-data/placement/region -> region (an X-aws-ec2-metadata-token sent must be valid);
 *   Azure: GET /metadata/identity/oauth2/token?api-version&resource (Metadata: true) -> {"access_token",...};
 *   GCP:   GET /computeMetadata/v1/instance/service-accounts/default/identity?audience[&format=full]
 *          (Metadata-Flavor: Google) -> identity token.
 * Credentials and tokens are made by IdentityRegistry, where the Snowflake stand-in checks them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudMetadataStandIn extends HttpStandIn {
    /** The instance's identity: AWS region, role, account and instance id; Azure tenant and object id; GCP account. */
    public String region = "us-west-2", role = "snowflake-wif-role";
    public final String awsAccount = String.valueOf(100000000000L + IdentityRegistry.RANDOM.nextLong(900000000000L)),
            instanceId = "i-" + IdentityRegistry.hex(IdentityRegistry.bytes(8)).substring(1),
            azureTenant = UUID.randomUUID().toString(), azureObjectId = UUID.randomUUID().toString(),
            gcpSubject = String.valueOf(100000000000000000L + IdentityRegistry.RANDOM.nextLong(900000000000000000L)),
            gcpEmail = "wif-" + instanceId.substring(2, 10) + "@stand-in.iam.gserviceaccount.com";
    final Map<String, Long> imdsTokens = new ConcurrentHashMap<>();

    /** The ARN AWS STS reports for this instance's role session. */
    public String awsArn() { return "arn:aws:sts::" + awsAccount + ":assumed-role/" + role + "/" + instanceId; }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        var h = ex.getRequestHeaders();
        Map<String, String> q = query(ex);
        long now = Instant.now().getEpochSecond();
        if (path.startsWith("/latest/")) {
            String imds = h.getFirst("X-aws-ec2-metadata-token"), ttl = h.getFirst("X-aws-ec2-metadata-token-ttl-seconds");
            if (path.equals("/latest/api/token") && method.equals("PUT")) {
                if (ttl == null || !ttl.matches("\\d{1,5}") || Integer.parseInt(ttl) < 1 || Integer.parseInt(ttl) > 21600) {
                    send(ex, 400, "text/plain", "Bad Request");
                    return;
                }
                String t = IdentityRegistry.randomId(40);
                imdsTokens.put(t, now + Integer.parseInt(ttl));
                send(ex, 200, "text/plain", t);
            } else if (imds != null && imdsTokens.getOrDefault(imds, 0L) < now) {
                send(ex, 401, "text/plain", "Unauthorized");
            } else if (path.equals("/latest/meta-data/iam/security-credentials/")) {
                send(ex, 200, "text/plain", role);
            } else if (path.equals("/latest/meta-data/iam/security-credentials/" + role)) {
                String[] c = IdentityRegistry.awsCredentials(awsArn());
                json(ex, 200, M.createObjectNode().put("Code", "Success").put("LastUpdated", Instant.now().toString())
                        .put("Type", "AWS-HMAC").put("AccessKeyId", c[0]).put("SecretAccessKey", c[1]).put("Token", c[2])
                        .put("Expiration", Instant.now().plusSeconds(21600).toString()));
            } else if (path.equals("/latest/meta-data/placement/region")) {
                send(ex, 200, "text/plain", region);
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } else if (path.equals("/metadata/identity/oauth2/token")) {
            String resource = q.get("resource");
            if (!"true".equalsIgnoreCase(h.getFirst("Metadata")) || q.get("api-version") == null || resource == null || resource.isEmpty()) {
                json(ex, 400, M.createObjectNode().put("error", "invalid_request")
                        .put("error_description", "The Metadata header, api-version and resource are required."));
                return;
            }
            String token = IdentityRegistry.jwt(M.createObjectNode().put("iss", "https://sts.windows.net/" + azureTenant + "/")
                    .put("sub", azureObjectId).put("oid", azureObjectId).put("tid", azureTenant).put("aud", resource).put("nbf", now), 3600);
            json(ex, 200, M.createObjectNode().put("access_token", token).put("client_id", azureObjectId).put("expires_in", "3599")
                    .put("expires_on", "" + (now + 3599)).put("ext_expires_in", "3599").put("not_before", "" + now)
                    .put("resource", resource).put("token_type", "Bearer"));
        } else if (path.equals("/computeMetadata/v1/instance/service-accounts/default/identity")) {
            ex.getResponseHeaders().set("Metadata-Flavor", "Google");
            if (!"Google".equals(h.getFirst("Metadata-Flavor"))) send(ex, 403, "text/plain", "Missing Metadata-Flavor:Google header.");
            else if (q.getOrDefault("audience", "").isEmpty()) send(ex, 400, "text/plain", "non-empty audience parameter required");
            else {
                var claims = M.createObjectNode().put("iss", "https://accounts.google.com").put("aud", q.get("audience"))
                        .put("sub", gcpSubject).put("azp", gcpSubject);
                if ("full".equals(q.get("format"))) claims.put("email", gcpEmail).put("email_verified", true);
                // The token is made locally, not signed by Google as the real service's identity
                // tokens are.
                send(ex, 200, "text/plain", IdentityRegistry.jwt(claims, 3600));
            }
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }
}
