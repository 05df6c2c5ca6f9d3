package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Logs in with the OAuth access token (OAuthAccessToken) an identity provider gave, e.g. through OAuthAuthenticator. */
public class FederatedAuthenticator extends SnowflakeAuthenticator {
    public FederatedAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    protected List getLoginData() {
        ArrayList data = buildClientProperties();
        data.add("AUTHENTICATOR");
        data.add("OAUTH");
        data.add("TOKEN");
        data.add(StringUtils.escapeJson(connProps.getProperty("OAuthAccessToken"), false));
        data.add("LOGIN_NAME");
        data.add(StringUtils.escapeJson(connProps.getProperty("user"), false));
        return data;
    }
}
