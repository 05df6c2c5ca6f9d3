package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Logs in with a programmatic access token (the token property) made for the user. */
public class ProgrammaticAccessTokenAuthenticator extends SnowflakeAuthenticator {
    public ProgrammaticAccessTokenAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    protected List getLoginData() {
        ArrayList data = buildClientProperties();
        data.add("AUTHENTICATOR");
        data.add("PROGRAMMATIC_ACCESS_TOKEN");
        data.add("TOKEN");
        data.add(StringUtils.escapeJson(connProps.getProperty("token"), false));
        data.add("LOGIN_NAME");
        data.add(StringUtils.escapeJson(connProps.getProperty("user"), false));
        return data;
    }
}
