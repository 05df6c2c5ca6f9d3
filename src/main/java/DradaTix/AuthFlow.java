package DradaTix;

import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/** The OAuth 2.0 authorization code flow (with PKCE) and refresh, and the sign-in flows' HTTP requests. */
public final class AuthFlow {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthFlow() {
    }

    /**
     * Gets the session's tokens: with the OAuthRefreshToken when there is one and refresh is set, else with an
     * authorization code, which mode 0 (WEB) takes from OAuthVerifier and mode 1 gets from the user's browser
     * (BrowserCommand) through a local callback (CallbackURL, or a free port), waiting BrowserTimeout seconds.
     */
    public static void authorize(OAuthSession s, ConnectionInfo info, boolean refresh, int mode) throws FunctionException {
        // The refresh token is used only when refresh is set and the token is non-empty; otherwise
        // the code flow runs.
        String form, refreshToken = info.getProperty("OAuthRefreshToken");
        if (refresh && !StringUtils.isNullOrEmpty(refreshToken)) {
            form = "grant_type=refresh_token&refresh_token=" + StringUtils.urlEncode(refreshToken);
        } else {
            String code = info.getProperty("OAuthVerifier"), redirect = info.getProperty("CallbackURL"), verifier = null;
            if (StringUtils.isNullOrEmpty(code)) {
                // Mode 0 opens no browser, so the code has to come from OAuthVerifier.
                if (mode == 0)
                    throw new FunctionException("OAuth", "Set OAuthVerifier to the code that the authorization URL gives: " + s.getAuthUrl());
                // Port 0 lets the listener take a free port; with CallbackURL set, its port has to
                // match the registered redirect.
                BrowserCallbackListener listener = new BrowserCallbackListener(StringUtils.isNullOrEmpty(redirect) ? 0 : URI.create(redirect).getPort());
                listener.start();
                try {
                    // Built after start(), so the port the listener really got goes into the
                    // redirect.
                    if (StringUtils.isNullOrEmpty(redirect))
                        redirect = "http://localhost:" + listener.getPort() + "/";
                    // PKCE: the verifier stays here and only its SHA-256, base64url without
                    // padding, goes into the URL.
                    verifier = randomText();
                    // Checked at the callback, so that the answer belongs to this request.
                    String state = randomText();
                    StringBuilder url = new StringBuilder(s.getAuthUrl()).append("?response_type=code&client_id=").append(StringUtils.urlEncode(s.clientId))
                            .append("&redirect_uri=").append(StringUtils.urlEncode(redirect)).append("&state=").append(state)
                            .append("&code_challenge_method=S256&code_challenge=").append(Base64.getUrlEncoder().withoutPadding()
                                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(StringUtils.toBytes(verifier))));
                    for (Map.Entry<String, String> p : s.getParams().entrySet())
                        url.append('&').append(p.getKey()).append('=').append(StringUtils.urlEncode(p.getValue()));
                    ExternalBrowserAuthenticator2.openBrowser(StringUtils.defaultIfEmpty(info.getProperty("BrowserCommand"),
                            ExternalBrowserAuthenticator2.getDefaultBrowserCommand()), url.toString());
                    // Waits in waitOnce steps until the callback comes or BrowserTimeout runs out,
                    // by default 120 s; multiplying by 1000L keeps it in long.
                    for (long end = System.currentTimeMillis() + info.getInt("BrowserTimeout", 120) * 1000L; listener.isWaiting() && System.currentTimeMillis() < end; )
                        listener.waitOnce();
                    if (listener.isWaiting())
                        throw new FunctionException(null, "Timeout. Please try again.");
                    if (!state.equals(listener.getParameter("state")))
                        throw new FunctionException("OAuth", "The callback's state is not the one sent.");
                    readErrors(s, listener.getParameter("error"), listener.getParameter("error_description"));
                    code = listener.getParameter("code");
                } catch (FunctionException e) {
                    throw e;
                } catch (Exception e) {
                    throw new FunctionException("OAuth", StringUtils.getErrorMessage(e), e);
                } finally {
                    // The listener is stopped on every path, success or failure.
                    listener.stop();
                }
            }
            s.authToken = code;
            // The redirect and verifier go in only when they were used, so they match the
            // authorization request.
            form = "grant_type=authorization_code&code=" + StringUtils.urlEncode(code) + (redirect == null ? "" : "&redirect_uri=" + StringUtils.urlEncode(redirect))
                    + (verifier == null ? "" : "&code_verifier=" + verifier);
        }
        form += "&client_id=" + StringUtils.urlEncode(s.clientId) + (StringUtils.isNullOrEmpty(s.clientSecret) ? "" : "&client_secret=" + StringUtils.urlEncode(s.clientSecret));
        JsonPathReader reader = new JsonPathReader();
        // With 400 and 401 accepted, the JSON error body is read here instead of being thrown as
        // an HTTP error.
        reader.setInput(send(info, s.tokenUrl, "application/x-www-form-urlencoded", form, 400, 401));
        reader.parse();
        reader.select("$.error");
        String error = reader.getValue();
        reader.select("$.error_description");
        // Throws when the answer holds an error, before any token is taken.
        readErrors(s, error, reader.getValue());
        reader.select("$.access_token");
        s.accessToken = reader.getValue();
        reader.select("$.refresh_token");
        s.refreshToken = reader.getValue();
        reader.select("$.expires_in");
        // A missing or non-numeric expires_in becomes 0.
        s.expiresIn = StringUtils.toLong(reader.getValue(), 0);
    }

    /**
     * Does nothing when error is empty; otherwise records it in s.errors and throws.
     */
    private static void readErrors(OAuthSession s, String error, String description) throws FunctionException {
        if (StringUtils.isNullOrEmpty(error))
            return;
        s.errors.put("error", error);
        if (!StringUtils.isNullOrEmpty(description))
            s.errors.put("error_description", description);
        throw new FunctionException("OAuth", error + (StringUtils.isNullOrEmpty(description) ? "" : ": " + description));
    }

    /**
     * 32 random bytes become 43 base64url characters.
     */
    private static String randomText() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Sends a request (POST when there is a body) with the connection's settings; answers with the extra statuses are returned too. */
    static String send(RequestConfig props, String url, String contentType, String body, int... alsoAccepted) throws FunctionException {
        HttpClient2 options = HttpClientFactory.create();
        ConfigReader.configure(options, props);
        HttpClient request = new HttpClient(options, props.getLogger());
        request.setUrl(url);
        request.setContentType(contentType);
        // The extra codes are added after the request's own accepted list.
        int[] accepted = request.getAcceptedStatusCodes(), codes = Arrays.copyOf(accepted, accepted.length + alsoAccepted.length);
        System.arraycopy(alsoAccepted, 0, codes, accepted.length, alsoAccepted.length);
        request.setAcceptedStatusCodes(codes);
        ChunkDownloadTask task = new ChunkDownloadTask(request);
        // With no body the request is a GET.
        if (body == null)
            return new HttpExecutor().get(task);
        task.setBody(StringUtils.toBytes(body));
        return new HttpExecutor().post(task);
    }
}
