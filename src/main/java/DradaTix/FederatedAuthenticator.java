package DradaTix;

import java.util.List;

/** Logs in with the OAuth access token (OAuthAccessToken) an identity provider gave, e.g. through OAuthAuthenticator. */
public class FederatedAuthenticator extends SnowflakeAuthenticator {
    public FederatedAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    protected List getLoginData() {
        return tokenLoginData("OAUTH", connProps.getProperty("OAuthAccessToken"));
    }
}
