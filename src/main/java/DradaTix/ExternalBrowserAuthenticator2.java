/*
 * Signs a user in through a browser before the parent class opens the session. When both the
 * externaltoken and proofkey properties are set, they are used as they are. Otherwise openSession
 * starts a local callback listener, asks the server for a sign-in URL tied to the listener's port,
 * opens that URL with a shell command and waits for the listener to return a token. getLoginData
 * later sends the token and proof key as name/value pairs.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExternalBrowserAuthenticator2 extends SnowflakeAuthenticator {

    /**
     * Both fields are filled by openSession and read by getLoginData, so they are null if
     * getLoginData runs before openSession has set them.
     */
    private String proofKey;
    private String token;

    public ExternalBrowserAuthenticator2(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    public SessionState openSession() throws Exception {
        validateProperties();
        String externalToken = connProps.get("externaltoken");
        String externalProofKey = connProps.get("proofkey");
        // Both values are needed to skip the browser; if either is empty, the interactive flow
        // runs and overwrites both fields.
        if (!StringUtils.isNullOrEmpty(externalToken) && !StringUtils.isNullOrEmpty(externalProofKey)) {
            token = externalToken;
            proofKey = externalProofKey;
        } else {
            BrowserCallbackListener listener = new BrowserCallbackListener();
            if (!listener.isRunning()) listener.start();			
            try {
                // The port is sent as BROWSER_MODE_REDIRECT_PORT; info[0] holds the sign-in URL
                // and info[1] the proof key.
                String[] info = requestSsoUrl(listener.getPort());
                String ssoUrl = info[0];
                proofKey = info[1];
                ParsedUrl url = null;
                try {
                    url = new ParsedUrl(ssoUrl);
                } catch (Exception ex) {
                    throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                        .format("Invalid URL. URL: {0}", new Object[] {
                            ssoUrl
                        }).build());
                }
                // Only http and https URLs are opened, so a reply with any other scheme is refused
                // before any command runs.
                if (!(StringUtils.equalsIgnoreCase(url.getScheme(), "http") || StringUtils.equalsIgnoreCase(url.getScheme(), "https"))) {
                    throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
                        .format("Invalid URL. URL: {0}", new Object[] {
                            ssoUrl
                        }).build());
                }

                // An empty BrowserCommand property falls back to the command for the current OS.
                String browserCommand = StringUtils.defaultIfEmpty(connProps.get("BrowserCommand"), getDefaultBrowserCommand());

                if (!StringUtils.isNullOrEmpty(browserCommand)) {
                    openBrowser(browserCommand, ssoUrl);
                }
                if (!listener.isRunning()) {
                    throw ErrorFactory.create(new MessageBuilder("Authentication Listener Failed."));
                }
                //wait for the authentication data or timeout expired
                Date end = StringUtils.addSeconds(StringUtils.now(), connProps.getInt("BrowserTimeout", 120));
                boolean expired = false;
                // Waits one step at a time until the listener stops waiting or compareDates
                // returns 1 for now against the deadline, which is BrowserTimeout seconds after
                // the start, 120 by default.
                while (listener.isWaiting() && !expired) {
                    listener.waitOnce();
                    expired = StringUtils.compareDates(StringUtils.now(), end) == 1;
                }
                listener.stop(); // stop listening once signal received.
                token = listener.getToken();
                if (expired) {
                    throw ErrorFactory.create(new MessageBuilder("Authentication Timeout. Please try again."));
                }
            } finally {
                // Runs on every exit, including exceptions from the URL request or the browser
                // launch, so the listener is not left running.
                if (listener.isRunning()) {
                    listener.stop();
                }
            }
            //Check token and proof key here, exception may be thrown
            if (StringUtils.isNullOrEmpty(token) || StringUtils.isNullOrEmpty(proofKey)) {
                // An error recorded by the listener takes priority over the generic message, so
                // the caller sees the underlying cause.
                Exception ex =  listener.getError();
                if (ex != null) {
                    throw ErrorFactory.wrap(ex);
                } else {
                    throw ErrorFactory.create(new MessageBuilder("Failed to retrieve external token."));
                }
            }
        }

        return super.openSession();
    }

    @Override
    protected void validateProperties() throws Exception {
        super.validateProperties();
        // The user name is required because getLoginData sends it as LOGIN_NAME.
        if (StringUtils.isNullOrEmpty(connProps.get("user"))) {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().format("The parameter '{0}' is missing from the connection properties.",
            new Object[] { "user" }).build());
        }
    }

    @Override
    protected List getLoginData() {
        // Adds alternating keys and JSON-escaped values to the client properties, so each value
        // must stay directly after its key.
        List loginData = buildClientProperties();		
        loginData.add("PROOF_KEY");
        loginData.add(StringUtils.escapeJson(proofKey, false));
        loginData.add("AUTHENTICATOR");
        loginData.add("EXTERNALBROWSER");
        loginData.add("TOKEN");
        loginData.add(StringUtils.escapeJson(token, false));
        loginData.add("LOGIN_NAME");
        loginData.add(StringUtils.escapeJson(connProps.get("user"), false));
        return loginData;
    }

    private String[] requestSsoUrl(int port) throws Exception {
        String loginUrl = connProps.get("url");
        if (loginUrl.charAt(loginUrl.length()-1) != '/') loginUrl += "/";
        loginUrl += "session/authenticator-request";
        // Build the request message
        List accountData = new ArrayList();
        accountData.add("ACCOUNT_NAME");
        accountData.add(connProps.get("account"));
        accountData.add("AUTHENTICATOR");
        accountData.add("EXTERNALBROWSER");
        accountData.add("BROWSER_MODE_REDIRECT_PORT");
        accountData.add(StringUtils.valueOf(port));

        List message = new ArrayList();
        message.add("inFlightCtx");
        message.add(null);
        message.add("data");
        message.add(accountData);

        String messageString = QueryExecutor.toJson(message);

        // Make the call to the Snowflake server
        String response = QueryExecutor.sendRequestOnce(loginUrl, messageString, "application/snowflake", "", connProps);

        // Parse the response
        JsonPathReader parser = new JsonPathReader();
        parser.setInput(response);
        parser.parse();

        // read success field
        parser.select("/json/success");
        // A missing or unreadable success field counts as false, so any reply not marked
        // successful stops here.
        if (!StringUtils.toBoolean(parser.getValue(), false)) {
            throw ErrorFactory.create(new MessageBuilder("Failed to get SSO URL from Snowflake."));
        }

        // read SSO url
        parser.select("/json/data/ssoUrl");
        // Neither value is checked here; openSession rejects an empty proof key later.
        String ssoUrl = parser.getValue();

        // read proof key
        parser.select("/json/data/proofKey");
        String proofKey = parser.getValue();

        return new String[]{ ssoUrl, proofKey };			

    }

    static String getDefaultBrowserCommand() {
        String osName = System.getProperty("os.name").toLowerCase();
        String result = "";

        // Chooses by substring of the lowercased os.name: "win" uses cmd's start, "mac" uses open,
        // and any other name uses xdg-open.
        if (osName.indexOf("win") >= 0) {
            result = "cmd.exe /C start";
        } else if (osName.indexOf("mac") >= 0) {
            result = "open";
        } else {
            result = "xdg-open";
        }
        return result;
    }

    static void openBrowser(String command, String url) throws FunctionException {
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            if (osName.indexOf("win") >= 0) {
                // Puts a caret before each cmd metacharacter so start receives it literally; for
                // example "a&b" becomes "a^&b".
                url = url.replaceAll("([\\^&|<>()%!\"])", "^$1");
            }
            // Splits the command on whitespace and adds the URL as one final element, so "cmd.exe
            // /C start" runs as [cmd.exe, /C, start, url].
            String[] parts = command.trim().split("\\s+");
            String[] cmdArray = new String[parts.length + 1];
            System.arraycopy(parts, 0, cmdArray, 0, parts.length);
            cmdArray[parts.length] = url;
            command = command + " " + url;
            Runtime.getRuntime().exec(cmdArray);
        } catch (Exception e) {
            throw ErrorFactory.wrap(e, new MessageBuilder(StringUtils.getErrorMessage(e) + " - " + command));
        }
    }
}
