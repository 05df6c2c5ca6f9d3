package DradaTix;

import java.util.Hashtable;
import java.util.Map;

/** One OAuth 2.0 authorization: the client's settings from the connection, and the tokens or errors it gets. */
public class OAuthSession {
    private static final Map<String, String> CONFIG = Map.of("errorDescriptionParameterName", "error_description");
    final String clientId, clientSecret, authUrl, tokenUrl;
    private final Hashtable<String, String> params = new Hashtable<>();
    final Hashtable<String, String> errors = new Hashtable<>();
    String authToken, accessToken, refreshToken;
    long expiresIn;

    private OAuthSession(ConnectionInfo info) {
        clientId = info.getProperty("OAuthClientId");
        clientSecret = info.getProperty("OAuthClientSecret");
        authUrl = info.getProperty("OAuthAuthorizationURL");
        tokenUrl = info.getProperty("OAuthAccessTokenURL");
    }

    /** The client of OAuthClientId (and OAuthClientSecret, if it has one) at OAuthAuthorizationURL and OAuthAccessTokenURL. */
    public static OAuthSession from(ConnectionInfo info) {
        return new OAuthSession(info);
    }

    /** More parameters of the authorization request, such as scope. */
    public Hashtable<String, String> getParams() { return params; }

    /** The error and error_description the server answered with. */
    public Hashtable getErrors() { return errors; }

    /** The server's conventions: the name of its error description parameter. */
    public Map<String, String> getConfig() { return CONFIG; }

    public String getAuthUrl() { return authUrl; }

    /** The authorization code. */
    public String getAuthToken() { return authToken; }

    public String getAccessToken() { return accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public long getExpiresIn() { return expiresIn; }
}
