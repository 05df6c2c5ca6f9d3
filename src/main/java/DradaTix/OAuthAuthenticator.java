/*
 * Runs an OAuth authorization for a connection. It builds a session from the connection, copies an
 * optional scope, lets subclasses adjust the session through configure, and authorizes. On success
 * it writes the tokens back into the connection and saves it. Failures go through handleAuthError,
 * which always throws, so tokens are stored only after a successful authorize.
 */
package DradaTix;

import java.util.Hashtable;

/**
 * Performs OAuth authentication for a connection and stores the resulting tokens.
 */
public class OAuthAuthenticator implements Authenticator {

    protected String authMode;
    protected OAuthSession session;

    @Override
    public void authenticate(ConnectionInfo connInfo) throws FunctionException {
        session = OAuthSession.from(connInfo);
        if (!StringUtils.isBlank(connInfo.getProperty("scope"))) {
            session.getParams().put("scope", connInfo.getProperty("scope"));
        }

        authMode = connInfo.getProperty("AuthMode");

        configure(connInfo, session);

        try {
            // AuthMode WEB, matched case-insensitively, selects flow 0; a blank or any other value
            // selects 1.
            if (!StringUtils.isBlank(authMode) && StringUtils.equalsIgnoreCase(authMode, "WEB")) {
                AuthFlow.authorize(session, connInfo, true, 0);
            } else {
                AuthFlow.authorize(session, connInfo, true, 1);
            }

        } catch (FunctionException ex) {
            handleAuthError(ex);
        }
        storeTokens(connInfo, session);
    }

    /**
     * Empty hook, called after scope and AuthMode are read and before authorization; subclasses
     * can override it to change the session.
     */
    public void configure(ConnectionInfo connInfo, OAuthSession session) throws FunctionException {
    }

    /**
     * This method stores the acquired tokens in the connection properties and saves them.
     * 
     * @param connInfo
     * @param session
     * @throws FunctionException
     */
    public void storeTokens(ConnectionInfo connInfo, OAuthSession session) throws FunctionException {
        connInfo.setProperty("OAuthAccessToken", session.getAccessToken());
        connInfo.setProperty("OAuthRefreshToken", session.getRefreshToken());
        // The expiry is stored as its decimal string.
        connInfo.setProperty("ExpiresIn", session.getExpiresIn() + "");
        connInfo.save();
    }

    /**
     * Every path ends in a throw: a provider error with no auth token becomes an "error :
     * description" message, the known timeout text gets a fuller message, and anything else is
     * rethrown unchanged.
     */
    public void handleAuthError(FunctionException ex) throws FunctionException {
        Hashtable errors = session.getErrors();
        String errorDescName;
        if (session.getConfig() != null) {
            // The description key comes from the session config when present, defaulting to
            // error_description.
            errorDescName = StringUtils.defaultIfEmpty(session.getConfig().get("errorDescriptionParameterName"),
                    "error_description");
        } else {
            errorDescName = "error_description";
        }
        String error = (String) errors.get("error");
        boolean isHostedOAuth = StringUtils.equalsIgnoreCase(session.getAuthUrl(), "https://oauth.provider.example/oauth/");
        if ((!StringUtils.isBlank(error)) && StringUtils.isBlank(session.getAuthToken())) {
            // For the one fixed hosted authorization URL, both error parts are passed through
            // StringUtils.encode before being shown.
            if (isHostedOAuth) {
                error = StringUtils.encode(error);
            }
            String errorDescription = (String) errors.get(errorDescName);
            if (!StringUtils.isBlank(errorDescription)) {
                if (isHostedOAuth) {
                    error = error + " : " + StringUtils.encode(errorDescription);
                } else {
                    error = error + " : " + errorDescription;
                }
            }
            throw ErrorFactory.create(new MessageBuilder(262147, error));
        }
        if (ex.getMessage().equals("Timeout. Please try again.")) {
            throw ErrorFactory.create(new MessageBuilder(262145,
                    "Request timed out. Either there is a server issue, or you've entered wrong credentials or wrong callback url."));
        }
        throw ex;
    }

    @Override
    public String getAuthMode() {
        return authMode;
    }

}
