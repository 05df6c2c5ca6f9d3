package DradaTix;

import java.util.List;

/** Logs in with a programmatic access token (the token property) made for the user. */
public class ProgrammaticAccessTokenAuthenticator extends SnowflakeAuthenticator {
    public ProgrammaticAccessTokenAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    protected List getLoginData() {
        return tokenLoginData("PROGRAMMATIC_ACCESS_TOKEN", connProps.getProperty("token"));
    }
}
