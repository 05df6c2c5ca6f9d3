/*
 * Base class for authenticators that log in to a Snowflake session endpoint over HTTP; subclasses
 * supply only the login data through getLoginData. openSession validates the url and account,
 * posts a login request, and parses the returned tokens and settings into a SessionState. It then
 * runs USE statements for the warehouse, database and schema. renewSession posts the current
 * session token with the master token to get fresh tokens. getAccount resolves the account name
 * once and caches it in accountName, which buildClientProperties reads, so validation has to run
 * before the client properties are built.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The base class of all Snowflake's authenticator implementation.
 */
public abstract class SnowflakeAuthenticator implements SessionAuthenticator {
    /**
     * Connection properties that every step reads, looked up by keys such as "url", "warehouse"
     * and "account".
     */
    protected RequestConfig connProps;
    /**
     * Cached account name, set by getAccount and sent as ACCOUNT_NAME; it stays null until
     * getAccount has run.
     */
    private String accountName;

    public SnowflakeAuthenticator(RequestConfig connProps) {
        this.connProps = connProps;
    }

    @Override
    public SessionState openSession() throws Exception {
        // The login runs first; the USE statements below run on the session it returns.
        SessionState session = sendLoginRequest();

        // initialize session
        String warehouse = connProps.getProperty("warehouse");
        // The USE statements nest: the database is set only when a warehouse is set, and the
        // schema only when both are. A schema given without a warehouse is not applied here,
        // though it still goes in the login URL as schemaName.
        if (!StringUtils.isNullOrEmpty(warehouse)) {
            StringBuilder stmt = new StringBuilder();
            stmt.append("USE WAREHOUSE ").append(QueryExecutor.escapeDoubleQuotes(warehouse));
            QueryExecutor.executeSimpleQuery(stmt.toString(), connProps, session);

            // Clears the builder so the next statement starts empty.
            stmt.setLength(0);
            String database = connProps.getProperty("database");
            if (!StringUtils.isNullOrEmpty(database)) {
                stmt.append("USE DATABASE ").append(QueryExecutor.escapeDoubleQuotes(database));
                QueryExecutor.executeSimpleQuery(stmt.toString(), connProps, session);

                stmt.setLength(0);
                String schema = connProps.getProperty("schema");
                if (!StringUtils.isNullOrEmpty(schema)) {
                    stmt.append("USE SCHEMA ").append(QueryExecutor.escapeDoubleQuotes(schema));
                    QueryExecutor.executeSimpleQuery(stmt.toString(), connProps, session);
                }
            }
        }

        return session;
    }

    @Override
    public void renewSession(SessionState session) throws Exception {
        String masterToken = session.getMasterToken();
        String sessionToken = session.getToken();
        // Both tokens are required because the old session token goes in the request body and the
        // master token is passed to sendRequestOnce, where the login passes an empty string.
        if (StringUtils.isNullOrEmpty(masterToken) || StringUtils.isNullOrEmpty(sessionToken)) {
            throw ErrorFactory.toException(new MessageBuilder("The master token or session token is missing. Please check whether the authentication-related properties are set correctly."));
        }

        String url = connProps.getProperty("url");
        if (url.charAt(url.length() - 1) != '/') {
            url += "/";
        }

        // "requestType": "RENEW",
        // "oldSessionToken": "[sessionToken]"
        ArrayList renewRequest = new ArrayList();
        // The list alternates names and values, the same layout used for every JSON body in this
        // class.
        renewRequest.add("requestType");
        renewRequest.add("RENEW");
        renewRequest.add("oldSessionToken");
        renewRequest.add(sessionToken);

        StringBuilder sb = new StringBuilder();
        sb.append(url).append("session/token-request").append("?");
        // Each renewal carries a new random UUID as its requestId.
        sb.append("requestId=").append(UUID.randomUUID().toString());

        String json = QueryExecutor.sendRequestOnce(sb.toString(), QueryExecutor.toJson(renewRequest), "application/snowflake", masterToken, connProps);
        // An error reported by the server in the JSON is thrown as is, before any token is read.
        Exception serverException = QueryExecutor.getServerException(json);
        if (serverException != null) {
            throw serverException;
        }

        JsonPathReader reader = new JsonPathReader();
        reader.setConfig("StringProcessingOptions=3");
        reader.setInput(json);
        reader.setBuildTree(true);
        reader.parse();

        // The new tokens and both validity values are read as text and handed to updateTokens
        // without conversion.
        reader.setXPath("$.data.sessionToken");
        String sessionTokenRenew = reader.getXText();
        reader.setXPath("$.data.masterToken");
        String masterTokenRenew = reader.getXText();
        reader.setXPath("$.data.validityInSecondsMT");
        String masterExpirationRenew = reader.getXText();
        reader.setXPath("$.data.validityInSecondsST");
        String sessionExpirationRenew = reader.getXText();
        session.updateTokens(sessionTokenRenew, masterTokenRenew, masterExpirationRenew, sessionExpirationRenew);
    }

    /**
     * Validates the required connection properties for the Snowflake connector.
     */
    protected void validateProperties() throws Exception {
        // The checks run in order and stop at the first failure: a missing url, the dashboard URL,
        // a scheme other than http or https, then a missing or malformed account.
        String url = connProps.getProperty("url");
        if (StringUtils.isNullOrEmpty(url)) {
            throw ErrorFactory.toException(new MessageBuilder.SqlErrorInfoBuilder()
                    .format("The parameter '{0}' is missing from the connection properties.", new Object[] { "url" })
                    .build()
            );
        } else if (StringUtils.startsWith(url, "https://app.snowflake.com", true)) {
            // The dashboard address is tested before the scheme check, so it gets its own message
            // even though it starts with https.
            throw ErrorFactory.toException(new MessageBuilder("The URL provided is the Snowflake dashboard URL. Please see the Acme documentation for valid URL formats."));
        } else if (!StringUtils.startsWith(url, "http://", true) && !StringUtils.startsWith(url, "https://", true)) {
            throw ErrorFactory.toException(new MessageBuilder("The url must begin with http:// or https://"));
        }

        // ACCOUNT_NAME
        String account = getAccount();
        // getAccount also caches the name it returns, so the error messages below and the client
        // properties later use the same value.
        if (StringUtils.isNullOrEmpty(account)) {
            throw ErrorFactory.toException(new MessageBuilder.SqlErrorInfoBuilder()
                    .format("The parameter '{0}' is missing from the connection properties.", new Object[] { "account" })
                    .build()
            );
        } else if (isInvalidAccount(account)) {
            // The message uses the cached accountName, which getAccount has just set to the same
            // value as account.
            throw ErrorFactory.toException(new MessageBuilder.SqlErrorInfoBuilder()
                    .format("The Account '{0}' is invalid. Snowflake Account name must start with an alphabetic character and cannot contain spaces or special characters except for underscores (_).", new Object[] { accountName})
                    .build()
            );
        }
    }

    /**
     * Returns the required data for sending out a login request.
     * Each type of authentication protocol must override this method to provide their own information.
     */
    protected abstract List getLoginData ();

    /** The login data of a sign-in with a token: the client properties, the authenticator, the token and the user's login name. */
    protected ArrayList tokenLoginData(String authenticator, String token) {
        // Appends to the client-property list itself, so the token entries sit at the same level
        // as ACCOUNT_NAME instead of being nested; the token and the user are JSON-escaped, the
        // authenticator name is not.
        ArrayList data = buildClientProperties();
        data.add("AUTHENTICATOR");
        data.add(authenticator);
        data.add("TOKEN");
        data.add(StringUtils.escapeJson(token, false));
        data.add("LOGIN_NAME");
        data.add(StringUtils.escapeJson(connProps.getProperty("user"), false));
        return data;
    }

    /**
     * Builds the name/value list of client properties. CLIENT_ENVIRONMENT is nested as its own
     * list, and SESSION_PARAMETERS comes from getSessionParameters.
     */
    protected ArrayList buildClientProperties() {
        // CLIENT_ENVIRONMENT
        ArrayList clientEnv = new ArrayList();
        clientEnv.add("CRL_ENABLED");
        clientEnv.add(false);
        clientEnv.add("APPLICATION");
        String applicationName = connProps.getProperty("applicationname");
        if (StringUtils.isNullOrEmpty(applicationName)) {
            // A fixed application name is used when the applicationname property is empty.
            clientEnv.add("Acme_Drivers");
        } else {
            clientEnv.add(applicationName);
        }

        // CLIENT_PROPERTIES
        ArrayList props = new ArrayList();
        props.add("ACCOUNT_NAME");
        // Reads the cached field directly, so this is null unless getAccount ran earlier, as it
        // does through validateProperties during login.
        props.add(accountName);
        props.add("SESSION_PARAMETERS");
        props.add(getSessionParameters());
        props.add("CLIENT_APP_VERSION");
        props.add("4.0.1");
        props.add("CLIENT_APP_ID");
        props.add("JDBC");

        // Multi-Factor Authentication
        props.add("EXT_AUTHN_DUO_METHOD");
        // EXT_AUTHN_DUO_METHOD gets "passcode" when an MFA passcode is set, and the passcode
        // follows as PASSCODE; otherwise it gets "push".
        String mfaPasscode = connProps.getProperty("mfapasscode");
        if (!StringUtils.isNullOrEmpty(mfaPasscode)) {
            props.add("passcode");
            props.add("PASSCODE");
            props.add(mfaPasscode);
        } else {
            props.add("push");
        }

        props.add("CLIENT_ENVIRONMENT");
        props.add(clientEnv);
        return props;
    }

    protected String getAccount() {
        if (StringUtils.isNullOrEmpty(accountName)) {
            String account = connProps.getProperty("account");
            if (StringUtils.isNullOrEmpty(account)) {
                // parse the account name from the URL.
                String url = connProps.getProperty("url");
                int start = url.indexOf("://");
                int end = url.indexOf(".");
                if (start > 0 && end > start) {
                    account = url.substring(start + 3, end);
                }
            }
            accountName = account;
        }

        return accountName;
    }

    private boolean isInvalidAccount(String account) {
        for (int i = 0; i < account.length(); i++) {
            char c = account.charAt(i);

            // Since && binds tighter than ||, this reads as: the first character is not a letter,
            // or a later character is not a letter, digit, '_' or '-'. E.g. "1abc" and "ab c" fail
            // and "ab_c-1" passes. An empty account passes, but validateProperties rejects it
            // before calling this.
            if (i == 0 && !StringUtils.isLetter(c) || i > 0 && (!StringUtils.isLetter(c) && !Character.isDigit(c) && c != '_' && c != '-')) {
                return true;
            }
        }

        return false;
    }

    /**
     * Put session parameters from the connection property.
     */
    private ArrayList getSessionParameters() {
        // Turns "k=v;k2=v2" from sessionparameters into alternating JSON-escaped name/value
        // entries. Parts that do not split into exactly two pieces are skipped, and pairs with an
        // empty key or value are not added.
        ArrayList props = new ArrayList();

        boolean useQuotedIdentifierIgnoreCase = false;
        String sessionParams = connProps.getProperty("sessionparameters");
        if (!StringUtils.isNullOrEmpty(sessionParams)) {
            String[] parameters = StringUtils.split(sessionParams, true, ";");
            for (int i = 0; i < parameters.length; i++) {
                String[] kvp = StringUtils.split(parameters[i], true, "=");
                if (kvp.length == 2) {
                    // The key is noted here before the empty-value check, so naming it in
                    // sessionparameters, even with an empty value, stops the ignorecase property
                    // from adding it below.
                    if (StringUtils.equalsIgnoreCase(kvp[0], "QUOTED_IDENTIFIERS_IGNORE_CASE")) {
                        useQuotedIdentifierIgnoreCase = true;
                    }

                    if (!StringUtils.isNullOrEmpty(kvp[0]) && !StringUtils.isNullOrEmpty(kvp[1])) {
                        props.add(StringUtils.escapeJson(kvp[0], false));
                        props.add(StringUtils.escapeJson(kvp[1], false));
                    }
                }
            }
        }

        // The ignorecase property adds QUOTED_IDENTIFIERS_IGNORE_CASE only when it is set and
        // sessionparameters did not already name that key; its value is a boolean, with false as
        // the fallback passed to toBoolean.
        if (!(useQuotedIdentifierIgnoreCase || StringUtils.isNullOrEmpty(connProps.getProperty("ignorecase")))) {
            boolean ignoreCase = StringUtils.toBoolean(connProps.getProperty("ignorecase"), false);
            props.add("QUOTED_IDENTIFIERS_IGNORE_CASE");
            props.add(ignoreCase);
        }

        return props;
    }

    /**
     * Sends Login Requests to the server. Once the response is checked for errors, the
     * authorization credentials are passed to the parseLoginResponse method to be extracted
     * and placed into a SessionState object for use in future requests.
     *
     * @return the SessionState object containing all the proper authorization credentials.
     */
    private SessionState sendLoginRequest() throws Exception {

        // Validation runs first, and this also caches the account name that the client properties
        // in getLoginData read.
        validateProperties();

        String url = connProps.getProperty("url");
        // Validation has already rejected an empty url, so the last-character check here has a
        // character to read.
        if (url.charAt(url.length() - 1) != '/') {
            url += "/";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("session/v1/login-request").append("?");
        // param(s) for login-request
        String value;
        // The optional warehouse, database, schema and role become URL-encoded query parameters,
        // each followed by '&', so requestId always ends the query; e.g. warehouse "WH" gives
        // "login-request?warehouse=WH&requestId=...".
        if (!StringUtils.isNullOrEmpty((value = connProps.getProperty("warehouse")))) {
            sb.append("warehouse=").append(StringUtils.urlEncode(value)).append("&");
        }
        if (!StringUtils.isNullOrEmpty((value = connProps.getProperty("database")))) {
            sb.append("databaseName=").append(StringUtils.urlEncode(value)).append("&");
        }
        if (!StringUtils.isNullOrEmpty((value = connProps.getProperty("schema")))) {
            sb.append("schemaName=").append(StringUtils.urlEncode(value)).append("&");
        }
        if (!StringUtils.isNullOrEmpty((value = connProps.getProperty("rolename")))) {
            sb.append("roleName=").append(StringUtils.urlEncode(value)).append("&");
        }
        // ConfigReader decides whether the literal "guid" is sent; otherwise each login gets a new
        // GUID.
        sb.append("requestId=").append(ConfigReader.usesFixedRequestId(connProps) ? "guid" : StringUtils.newGuid());

        ArrayList loginRequest = new ArrayList();
        // The body is a name/value list: inFlightCtx set to a JsonNull, and data set to the
        // subclass's login data.
        loginRequest.add("inFlightCtx");
        loginRequest.add(new JsonNull());
        loginRequest.add("data");
        loginRequest.add(getLoginData());

        // The login sends an empty string as its token, because no session exists yet.
        String json = QueryExecutor.sendRequestOnce(sb.toString(), QueryExecutor.toJson(loginRequest), "application/snowflake", "", connProps);

        // An error reported by the server is thrown before the response is parsed into a session.
        Exception serverException = QueryExecutor.getServerException(json);
        if (serverException != null) {
            throw serverException;
        }

        return parseLoginResponse(json);
    }

    private SessionState parseLoginResponse(String json) throws FunctionException {

        JsonPathReader reader = new JsonPathReader();
        reader.setConfig("StringProcessingOptions=3");
        reader.setInput(json);
        reader.setBuildTree(true);
        reader.parse();

        // The session is filled from $.data: the tokens, the master validity as text, the session
        // validity, the creation time as now, and the idle timeout from SessionIdleTimeout with
        // 240 as its default.
        SessionState session = new SessionState(this);
        reader.setXPath("$.data.masterToken");
        session.setMasterToken(reader.getXText());
        reader.setXPath("$.data.token");
        session.setSessionToken(reader.getXText());
        reader.setXPath("$.data.masterValidityInSeconds");
        session.setMasterValidity(reader.getXText());
        reader.setXPath("$.data.validityInSeconds");
        // toInt falls back to 3600 when the validity field does not convert.
        session.setValidityInSeconds(StringUtils.toInt(reader.getXText(), 3600));
        session.setCreatedTime(System.currentTimeMillis());
        session.setIdleTimeout(connProps.getInt("SessionIdleTimeout", 240));

        // initial sessionInfo
        if (reader.hasPath("$.data.sessionInfo.databaseName")) {
            reader.setXPath("$.data.sessionInfo.databaseName");
            String databaseName = reader.getXText();

            if (!StringUtils.isNullOrEmpty(databaseName)) {
                session.setDatabase(databaseName);
            }
        }
        if (reader.hasPath("$.data.sessionInfo.schemaName")) {
            reader.setXPath("$.data.sessionInfo.schemaName");
            String schemaName = reader.getXText();

            if (!StringUtils.isNullOrEmpty(schemaName)) {
                session.setSchema(schemaName);
            }
        }

        // Parse parameters to session scoped cache.
        if (reader.hasPath("$.data.parameters")) {
            reader.setXPath("$.data.parameters");
            int count = reader.getChildCount();
            for (int i = 0; i < count; i++) {
                reader.setXPath("$.data.parameters[" + i + "].name");
                String name = reader.getXText();
                reader.setXPath("$.data.parameters[" + i + "].value");
                String value = reader.getXText();
                if (StringUtils.equalsIgnoreCase(name, "JDBC_TREAT_DECIMAL_AS_INT")) {
                    session.setTreatDecimalAsInt(StringUtils.toBoolean(value, false));
                } else if (StringUtils.equalsIgnoreCase(name, "CLIENT_TIMESTAMP_TYPE_MAPPING")) {
                    session.setTimestampTypeMapping(value);
                } else if (StringUtils.equalsIgnoreCase(name, "CLIENT_STAGE_ARRAY_BINDING_THRESHOLD")) {
                    session.setArrayBindingThreshold(StringUtils.toInt(value, 65280));
                } else if (StringUtils.equalsIgnoreCase(name, "TIMEZONE")) {
                    session.setTimezone(value);
                } else if (StringUtils.equalsIgnoreCase(name, "DATE_OUTPUT_FORMAT")) {
                    session.setDateOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "TIME_OUTPUT_FORMAT")) {
                    session.setTimeOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "TIMESTAMP_OUTPUT_FORMAT")) {
                    session.setTimestampOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "TIMESTAMP_LTZ_OUTPUT_FORMAT")) {
                    session.setTimestampLtzOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "TIMESTAMP_NTZ_OUTPUT_FORMAT")) {
                    session.setTimestampNtzOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "TIMESTAMP_TZ_OUTPUT_FORMAT")) {
                    session.setTimestampTzOutputFormat(value);
                } else if (StringUtils.equalsIgnoreCase(name, "CLIENT_METADATA_REQUEST_USE_CONNECTION_CTX")) {
                    session.setMetadataRequestUseConnectionCtx(StringUtils.toBoolean(value, false));
                } else if (StringUtils.equalsIgnoreCase(name, "CLIENT_METADATA_USE_SESSION_DATABASE")) {
                    session.setMetadataUseSessionDatabase(StringUtils.toBoolean(value, false));
                }
            }
        }

        // setLoggedIn and start come last, after every token and setting is on the session.
        session.setLoggedIn(true);
        session.start();

        return session;
    }
}
