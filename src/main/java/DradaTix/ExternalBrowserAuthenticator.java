/*
 * Starts an external-browser login: it posts account, login name, redirect port and client details
 * to the server's session/authenticator-request endpoint and reads the JSON reply. Settings come
 * from the connection context, and a missing account is taken from the URL host. On success the
 * returned SSO URL, token URL and proof key are written back to the context, which is then saved.
 * Otherwise the call throws with the server's message and code. SsoResponseHandler collects the
 * reply fields as the reader streams key and value events.
 */
package DradaTix;

import java.util.ArrayList;

/**
 * External browser-based Authenticator
 */
public class ExternalBrowserAuthenticator extends RestRequestHandler implements Authenticator {

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void authenticate(final ConnectionInfo context) throws FunctionException {
    // Must run first: the property reads below go through this.context, which this call fills.
    this.initFromContext(context);

    String clientAppVersion = this.context.getProperty("snowflakeversion");
    String serverUrl = this.context.getProperty("url");
    String user = this.context.getProperty("user");
    String accountName = this.context.getProperty("account");

    //validate user input
    if (StringUtils.isNullOrEmpty(user))
      throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message("The parameter '{0}' is missing from the connection properties.", new Object[]{"user"}).build());

    if (StringUtils.isNullOrEmpty(accountName))
    {
      //account name was not supplied, try to take it from the fully-qualified URL, which should look like:
      //https://accountname.snowflakecomputing.com/
      if (!StringUtils.isNullOrEmpty(serverUrl))
      {
        //url should be of the form https://<accountname>.snowflakecomputing.com, so first verify the first . in the string is found after the account name
        final int start = serverUrl.indexOf("://");
        final int end = serverUrl.indexOf(".");

        if ((start > 0) && (end > start))
        {
          accountName = serverUrl.substring(start + 3, end);
        }
      }
    }

    //use the configured redirect port, defaulting to 80
    final int port = StringUtils.toInt(this.context.getProperty("port"), 80);

    //make sure we have a valid baseURI to send the request to
    final StringBuilder serviceUrlBuilder = new StringBuilder();
    // A null or empty url fails at charAt and is rethrown through ErrorFactory.wrap.
    try
    {
      serviceUrlBuilder.append(serverUrl);
      // Adds a slash only if one is missing, so a URL with or without a trailing slash gets
      // exactly one before the path.
      if (serverUrl.charAt(serverUrl.length() - 1) != '/')
        serviceUrlBuilder.append("/");

      serviceUrlBuilder.append("session/authenticator-request");
    }
    catch (Exception ex)
    {
      throw ErrorFactory.wrap(ex);
    }

    // Entries alternate between name and value; bodyProperties uses the same layout and nests this
    // list under data.
    ArrayList<Object> dataProperties = new ArrayList<Object>();
    dataProperties.add("ACCOUNT_NAME");
    dataProperties.add(accountName);
    dataProperties.add("AUTHENTICATOR");
    dataProperties.add("externalbrowser");
    dataProperties.add("BROWSER_MODE_REDIRECT_PORT");
    dataProperties.add(port);
    dataProperties.add("CLIENT_APP_VERSION");
    dataProperties.add(clientAppVersion);
    dataProperties.add("CLIENT_APP_ID");
    dataProperties.add("JDBC");
    dataProperties.add("LOGIN_NAME");
    dataProperties.add(user);

    ArrayList<Object> bodyProperties = new ArrayList<Object>();
    bodyProperties.add("inFlightCtx");
    // inFlightCtx is sent as a JSON null.
    bodyProperties.add(new JsonNull());

    bodyProperties.add("data");
    bodyProperties.add(dataProperties);

    SsoResponseHandler handler = new SsoResponseHandler();
    JsonPathReader reader = new JsonPathReader(handler);
    try
    {
      // The request is sent inside the try, so transport failures and parse failures are wrapped
      // the same way.
      reader.setInput(this.sendJsonRequest(serviceUrlBuilder.toString(), RestRequestHandler.buildJsonBody(bodyProperties)));
      reader.setBuildTree(false);
      reader.setConfig("StringProcessingOptions=1");
      reader.setConfig("CacheContent=False");
      reader.parse();
    }
    catch (Exception ex)
    {
      throw ErrorFactory.wrap(ex);
    }
    finally
    {
      // The reader is closed in finally so it is released even when sending or parsing throws.
      reader.close();
    }

    // success stays false unless the reply holds a success value that toBoolean reads as true.
    if (handler.success)
    {
      context.setProperty("ssourl", handler.ssoUrl);
      context.setProperty("tokenurl", handler.tokenUrl);
      context.setProperty("proofkey", handler.proofKey);
      context.save();
    }
    else
    {
      // Message and code are joined, so "Bad login" with code E1 gives "Bad login(E1)"; if both
      // are absent the message is empty.
      StringBuilder sb = new StringBuilder();
      if (!StringUtils.isNullOrEmpty(handler.errorMessage))
        sb.append(handler.errorMessage);
      if (!StringUtils.isNullOrEmpty(handler.errorCode))
        sb.append("(").append(handler.errorCode).append(")");
      throw ErrorFactory.create(new MessageBuilder(sb.toString()));
    }
  }

  /**
   * Collects the fields of the authenticator-request JSON response
   */
  class SsoResponseHandler implements JsonEventHandler
  {
    public boolean success;
    public String ssoUrl;
    public String tokenUrl;

    // Proof Key for Code Exchange
    public String proofKey;
    public String errorCode;
    public String errorMessage;

    /**
     * Set by onKey and cleared by onEndObject, so a value is only matched against the latest key
     * of an object that is still open.
     */
    private String currentKey;

    public SsoResponseHandler()
    {
      success = false;
    }

    @Override
    public void onReset() {}

    @Override
    public void onEndObject(final String objectPath)
    {
      currentKey = null;
    }

    @Override
    public void onEnd() {}

    /** Detected the start of a new key */
    @Override
    public void onKey(final String key)
    {
      currentKey = key;
    }

    /** Detected a property value */
    @Override
    public void onValue(final String value)
    {
      // Keys are matched without regard to case and at any depth, so a later field with the same
      // name overwrites an earlier value.
      if (StringUtils.equalsIgnoreCase("tokenUrl", currentKey))
      {
        tokenUrl = unquote(value);
      }
      else if (StringUtils.equalsIgnoreCase("ssoUrl", currentKey))
      {
        ssoUrl = unquote(value);
      }
      else if (StringUtils.equalsIgnoreCase("proofkey", currentKey))
      {
        proofKey = unquote(value);
      }
      else if (StringUtils.equalsIgnoreCase("success", currentKey))
      {
        try
        {
          // If toBoolean throws, success keeps its previous value.
          success = StringUtils.toBoolean(value, false);
        }
        catch (Exception ex) {}
      }
      else if (StringUtils.equalsIgnoreCase("code", currentKey))
      {
        errorCode = unquote(value);
      }
      else if (StringUtils.equalsIgnoreCase("message", currentKey))
      {
        errorMessage = unquote(value);
      }
    }

    @Override
    public void onToken(final int pathId, final String value) {}

    @Override
    public void onError(final String message) {}

    @Override
    public void onWarning(final String warning) {}

    /**
     * Turns null and the text null into Java null; any other value is returned unchanged.
     */
    private String unquote(final String value)
    {
      if ((value == null) || value.equals("null"))
        return null;
      return value;
    }
  }
}
