/*
 * Stand-in for the user's web browser (none can be opened here). Given a URL, it does what a signed-in
 * user's browser does in an SSO or OAuth sign-in: follows redirects, answers a Basic sign-in prompt
 * (401) once with its user and password, and submits a page's form (such as a SAML postback), until a
 * page needs nothing more; so it ends by calling the client's local callback, e.g.
 * http://localhost:<port>/?token=... or ?code=...&state=....
 * It takes URLs at GET /open?url=U (answering with the pages visited), or from the command line:
 *   java -cp <test classpath> stubs.BrowserStandIn http://127.0.0.1:<browser port> <url>
 * which is the form a client's "open a browser" command can take.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserStandIn extends HttpStandIn {
    static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE),
            INPUT = Pattern.compile("<input[^>]*>", Pattern.CASE_INSENSITIVE), NAME = Pattern.compile("name=\"([^\"]*)\""),
            VALUE = Pattern.compile("value=\"([^\"]*)\""), ENTITY = Pattern.compile("&(#x?)?(\\w+);");
    final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();
    /** What the user types at a sign-in prompt. */
    public String user, password;

    public BrowserStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String url = query(ex).get("url");
        if (ex.getRequestURI().getPath().equals("/open") && url != null) send(ex, 200, "text/plain", open(url));
        else send(ex, 404, "text/plain", "Not found");
    }

    /** Visits url as the signed-in user would and returns the trail of requests and the last status. */
    public String open(String url) throws Exception {
        StringBuilder trail = new StringBuilder();
        String form = null;
        boolean signIn = false;
        for (int hop = 0; hop < 20; hop++) {
            trail.append(form == null ? "GET " : "POST ").append(url).append('\n');
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
            if (signIn) b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            var loc = r.headers().firstValue("Location");
            Matcher f = FORM.matcher(r.body());
            if (r.statusCode() == 401 && !signIn && user != null && r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic")) {
                signIn = true;
                continue;
            }
            signIn = false;
            if (r.statusCode() / 100 == 3 && loc.isPresent()) {
                url = URI.create(url).resolve(loc.get()).toString();
                form = null;
            } else if (r.statusCode() == 200 && f.find()) {
                StringBuilder fields = new StringBuilder();
                for (Matcher i = INPUT.matcher(f.group(2)); i.find();) {
                    Matcher n = NAME.matcher(i.group()), v = VALUE.matcher(i.group());
                    if (n.find()) fields.append(fields.length() == 0 ? "" : "&").append(enc(unescape(n.group(1)))).append('=')
                            .append(v.find() ? enc(unescape(v.group(1))) : "");
                }
                url = URI.create(url).resolve(unescape(f.group(1))).toString();
                form = fields.toString();
            } else {
                return trail.append(r.statusCode()).toString();
            }
        }
        throw new IOException("Too many redirects:\n" + trail);
    }

    static String unescape(String s) {
        return ENTITY.matcher(s).replaceAll(m -> Matcher.quoteReplacement(m.group(1) != null
                ? Character.toString(Integer.parseInt(m.group(2), m.group(1).length() == 2 ? 16 : 10))
                : switch (m.group(2)) { case "amp" -> "&"; case "quot" -> "\""; case "lt" -> "<"; case "gt" -> ">"; case "apos" -> "'"; default -> m.group(); }));
    }

    /** Hands a URL to the running browser at args[0]: what an "open a browser" command does. */
    public static void main(String[] args) throws Exception {
        System.out.println(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(args[0] + "/open?url=" + enc(args[1]))).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }
}
