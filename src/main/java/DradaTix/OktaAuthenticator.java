/*
 * Authenticates through Okta before opening a session through the inherited flow. openSession
 * first checks that user and password are present. It then posts an authenticator request,
 * carrying the account name and the Okta domain taken from SSOProperties, to the
 * session/authenticator-request endpoint, and reads the SSO URL from the JSON reply. A
 * TmfAuthenticator built on that URL yields a SAML token. The token is held in a field, which
 * getLoginData reads to add it to the login arguments.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A specific authenticator for OKTA.
 *
 */
public class OktaAuthenticator
    extends SnowflakeAuthenticator
{
    /**
     * The SAML token returned by the Okta authentication.
     */
    private String samlToken;
    
    /**
     * Constructor.
     */
    public OktaAuthenticator(final RequestConfig connProps)
    {
        super(connProps);
    }
    
    /**
     * @see SnowflakeAuthenticator#openSession()
     */
    @Override
    public SessionState openSession() throws Exception
    {
        // Validate the properties.
        validateProperties();
        
        // Runs before the Okta call because the returned URL is where TmfAuthenticator
        // authenticates. Any failure here throws, and no session is opened.
        String ssoUrl = requestSsoUrl();

        // Authenticate with Okta using the SSO URL.
        TmfAuthenticator authClient = new TmfAuthenticator(ssoUrl, connProps);
        // Kept in the field that getLoginData sends as SAML_RESPONSE.
        samlToken = authClient.authenticate(null);
        
        // Now call our super version to open the session.
        return super.openSession();
    }
    
    /**
     * @see SnowflakeAuthenticator#validateProperties()
     */
    @Override
    protected void validateProperties() throws Exception
    {
        // The inherited checks run first, so their errors take precedence over the user and
        // password checks.
        super.validateProperties();
        
        // Check user and password are non blank.
        if (StringUtils.isNullOrEmpty(connProps.getProperty("user")))
        {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message(
                "The parameter '{0}' is missing from the connection properties.",
                new Object[] {"user"}).build());
        }
        if (StringUtils.isNullOrEmpty(connProps.getProperty("password")))
        {
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message(
                "The parameter '{0}' is missing from the connection properties.",
                new Object[] {"password"}).build());
        }
    }
    
    /**
     * Returns the login data for this authenticator.
     */
    @Override
    protected List getLoginData()
    {
        // Starts from the inherited client properties and appends pairs in alternating order, a
        // key followed by its value.
        List args = buildClientProperties();
        args.add("LOGIN_NAME");
        args.add(StringUtils.normalize(connProps.getProperty("user"), false)); 
        args.add("SAML_RESPONSE");
        // Still null if openSession has not run on this instance.
        args.add(samlToken);
        return args;
    }
    
    /**
     * Requests the SSO URL required to authenticate with Okta.
     */
    private String requestSsoUrl() throws Exception
    {
        // Add a last forward slash to URL in case it did not come in connection
        // string.
        String urlStr = connProps.getProperty("url");
        // Expects a non-empty url property. A url without a trailing slash gains one, so appending
        // the path below always leaves exactly one slash between the base and the path.
        if (urlStr.charAt(urlStr.length() - 1) != '/')
        {
            urlStr = urlStr + '/';
        }
        
        String sessionUrlStr = urlStr + "session/authenticator-request";
        
        // Alternating key and value list: ACCOUNT_NAME, the account, AUTHENTICATOR, then the Okta
        // domain. It becomes the data member of the request body.
        List<Object> args = new ArrayList<Object>();
        args.add("ACCOUNT_NAME");
        args.add(getAccount());
        args.add("AUTHENTICATOR");
        String oktaDomain = getSsoProperty("Domain");
        if (StringUtils.isNullOrEmpty(oktaDomain))
        {
            throw ErrorFactory.create(new MessageBuilder(
                "The OKTA Domain was missed from the connection string."));
        }
        args.add(oktaDomain);

        // The top-level body pairs inFlightCtx with a JSON null and data with the argument list
        // above.
        List<Object> objs = new ArrayList<Object>();
        objs.add("inFlightCtx");        
        objs.add(new JsonNull());
        objs.add("data"); 
        objs.add(args);
        
        // Post the authenticator request to get the SSO URL.
        String sessionResponse = QueryExecutor.sendRequestOnce(
            sessionUrlStr, QueryExecutor.toJson(objs), "application/snowflake", "", connProps);
        
        JsonPathReader jpr = new JsonPathReader();
        // A server-reported error is thrown as it is, without the body being parsed.
        Exception ex = QueryExecutor.getServerException(sessionResponse);
        if (ex == null)
        {
            jpr.setConfig("StringProcessingOptions=3");
            jpr.setInput(sessionResponse);
            jpr.setStrict(true);
            jpr.parse();
            
            // Only a success flag that converts to true leads to reading ssoUrl. A missing or
            // unparsable flag counts as false.
            jpr.selectPath("/json/success");
            if (StringUtils.toBoolean(jpr.getValue(), false))
            {
                jpr.selectPath("/json/data/ssoUrl");
                // Surrounding quotes are removed from the raw JSON value.
                return StringUtils.stripQuotes(jpr.getValue(), true);
            }
            else
            {
                // The operation has failed.  The session response message may
                // have diagnostics properties, let's try to list it to the user. 
                String code = null;
                String message = null;
                // hasPath guards each selection so that absent diagnostics are simply left null.
                if (jpr.hasPath("/json/code"))
                {
                    jpr.selectPath("/json/code");
                    code = jpr.getValue();
                }
                if (jpr.hasPath("/json/message"))
                {
                    jpr.selectPath("/json/message");
                    message = jpr.getValue();
                }
                
                // Builds, for example, "[42] denied" from code 42 and message denied, or just one
                // part when the other is absent.
                StringBuilder err = new StringBuilder();
                if (!StringUtils.isNullOrEmpty(code))
                {
                    err.append("[").append(code).append("] ");
                }
                if (!StringUtils.isNullOrEmpty(message))
                {
                    err.append(message);
                }
                
                if (err.length() > 0)
                {
                	throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message(
                        "Error: {0}",
                        new Object[]{err.toString()}).build());
                }
                else
                {
                	// Generic error, used when the response carried neither a code nor a message.
                	throw ErrorFactory.create(new MessageBuilder(
                        "Failed to get SSO URL from Snowflake."));
                }
            }
        }
        else
        {
            throw ex;
        }
    }

    /**
     * Gets the value associated with the given key from <code>SSOProperties</code>.
     */
    private String getSsoProperty(final String targetKey)
    {
        // SSOProperties holds semicolon-separated key=value pairs, such as Domain=sample;Other=1,
        // searched with a case-insensitive key match.
        String ssoProperties = connProps.getProperty("SSOProperties");
        if (StringUtils.isNullOrEmpty(ssoProperties))
        {
            return null;
        }
        String[] tokens = StringUtils.split(ssoProperties, true, ";");
        for (String token : tokens)
        {
            String[] pair = StringUtils.split(token, true, "=");
            // Tokens that do not split into exactly two parts are skipped, and the first matching
            // key wins.
            if (pair.length == 2 && StringUtils.equalsIgnoreCase(pair[0], targetKey))
            {
                return pair[1];
            }
        }
        return null;
    }
}
