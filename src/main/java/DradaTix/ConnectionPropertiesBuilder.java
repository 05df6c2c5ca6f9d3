/*
 * Assembles the property set for an outgoing connection from a script request. init takes the
 * request's properties and its connection object, copies two paging parameters and applies
 * defaults. It then copies connection settings over them and requires a url. Values are copied
 * only when non-empty, so an empty setting never clears an existing property.
 */
package DradaTix;

public class ConnectionPropertiesBuilder {

	/**
	 * Request-owned property set that every step writes into.
	 */
	protected HttpClient2 props = null;
	protected ScriptRequest request = null;
	protected RequestConfig connection = null;
	private final static String APP_NAME = "Acme_Tools";

	/**
	 * Must run before props or connection are used. Defaults are applied before copyProperties, so
	 * non-empty connection values are set after them. The url check runs last, so a url from the
	 * request properties, the defaults or the connection all satisfy it.
	 */
	protected void init(ScriptRequest request) throws FunctionException {
		this.request = request;
		props = request.getProperties();
		connection = (RequestConfig) request
				.getObject("connection");

		// Empty or missing parameters leave props as it was.
		if (!StringUtils.isNullOrEmpty(this.request.getParameter("iterator@key")))
			props.set("iterator@key",
					this.request.getParameter("iterator@key"));

		if (!StringUtils.isNullOrEmpty(this.request.getParameter("rows@next")))
			props.set("rows@next",
					this.request.getParameter("rows@next"));

		StringUtils.applyDefaults(props, RestRequestHandler.PROPERTY_NAMES,
				RestRequestHandler.PROPERTY_DEFAULTS);

		copyProperties();

		// A missing or empty url aborts with an error naming the parameter.
		if (StringUtils.isNullOrEmpty(props
				.get("url"))) {
			throw ErrorFactory.create(
					new MessageBuilder.SqlErrorInfoBuilder()
					.message("The parameter '{0}' is missing from the connection properties.",
							"url")
					.build());
		}
	}

	/**
	 * Copies each named connection setting into props under the same key when it is non-empty. It
	 * then sets fixed version and app-name values, parses SSOProperties, and lets ConfigReader
	 * make the last changes.
	 */
	private void copyProperties() throws FunctionException {

		// copy standard properties
		if (!StringUtils.isNullOrEmpty(connection.get("user")))
			props.set("user",
					connection.get("user"));

		if (!StringUtils.isNullOrEmpty(connection.get("password")))
			props.set("password",
					connection.get("password"));

		if (!StringUtils.isNullOrEmpty(connection.get("rolename")))
			props.set("rolename",
					connection.get("rolename"));

		if (!StringUtils.isNullOrEmpty(connection.get("authscheme")))
			props.set("authscheme",
					connection.get("authscheme"));

		if (!StringUtils.isNullOrEmpty(connection.get("url")))
			props.set("url",
					connection.get("url"));

		// copy provider-specific properties
		if (!StringUtils.isNullOrEmpty(connection.get("account")))
			props.set("account",
					connection.get("account"));

		// The only setting with a fallback: an empty applicationname becomes APP_NAME.
		if (!StringUtils.isNullOrEmpty(connection.get("applicationname")))
			props.set("applicationname",
					connection.get("applicationname"));
		else
			props.set("applicationname", APP_NAME);

		if (!StringUtils.isNullOrEmpty(connection.get("warehouse")))
			props.set("warehouse",
					connection.get("warehouse"));

		if (!StringUtils.isNullOrEmpty(connection.get("database")))
			props.set("database",
					connection.get("database"));

		if (!StringUtils.isNullOrEmpty(connection.get("schema")))
			props.set("schema",
					connection.get("schema"));

		if (!StringUtils.isNullOrEmpty(connection.get("mfapasscode")))
			props.set("mfapasscode",
					connection.get("mfapasscode"));

		if (!StringUtils.isNullOrEmpty(connection.get("privatekey")))
			props.set("privatekey",
					connection.get("privatekey"));

		if (!StringUtils.isNullOrEmpty(connection.get("privatekeytype")))
			props.set("privatekeytype",
					connection.get("privatekeytype"));

		if (!StringUtils.isNullOrEmpty(connection.get("privatekeypassword")))
			props.set("privatekeypassword",
					connection.get("privatekeypassword"));

		if (!StringUtils.isNullOrEmpty(connection.get("privatekeysubject")))
			props.set("privatekeysubject",
					connection.get("privatekeysubject"));

		if (!StringUtils.isNullOrEmpty(connection.get("ignorecase")))
			props.set("ignorecase",
					connection.get("ignorecase"));

		if (!StringUtils.isNullOrEmpty(connection.get("asyncquerytimeout")))
			props.set("asyncquerytimeout",
					connection.get("asyncquerytimeout"));

		// This and appname below are fixed values set on every call, replacing anything already in
		// props.
		props.set("snowflakeversion", "4.0.1");

		props.set("appname", "JDBC");

		if (!StringUtils.isNullOrEmpty(connection.get("RetryOnS3Timeout")))
			props.set("RetryOnS3Timeout",
					connection.get("RetryOnS3Timeout"));

		if (!StringUtils.isNullOrEmpty(connection.get("RetryOnChunkTimeout")))
			props.set("RetryOnChunkTimeout",
					connection.get("RetryOnChunkTimeout"));

		if (!StringUtils.isNullOrEmpty(connection.get("parallellevel")))
			props.set("parallellevel",
					connection.get("parallellevel"));

		if (!StringUtils.isNullOrEmpty(connection.get("UseVirtualHosting")))
			props.set("UseVirtualHosting",
					connection.get("UseVirtualHosting"));

		if (!StringUtils.isNullOrEmpty(connection.get("MaxThreads")))
			props.set("MaxThreads",
					connection.get("MaxThreads"));

		if (!StringUtils.isNullOrEmpty(connection.get("proofkey")))
			props.set("proofkey",
					connection.get("proofkey"));

		if (!StringUtils.isNullOrEmpty(connection.get("externaltoken")))
			props.set("externaltoken",
					connection.get("externaltoken"));

		if (!StringUtils.isNullOrEmpty(connection.get("sessionparameters")))
			props.set("sessionparameters",
					connection.get("sessionparameters"));

		if (!StringUtils.isNullOrEmpty(connection.get("state")))
			props.set("state",
					connection.get("state"));

		if (!StringUtils.isNullOrEmpty(connection.get("PKCEVerifier")))
			props.set("PKCEVerifier",
					connection.get("PKCEVerifier"));

		// SSOProperties holds key/value pairs, and each pair is set directly, so it can overwrite
		// any key set above. A parse failure is rethrown through ErrorFactory.wrap.
		if (!StringUtils.isNullOrEmpty(
				connection.get("SSOProperties"))) {
			try {
				KeyValueParser reader = new KeyValueParser(
						connection.get("SSOProperties"));
				KeyValuePair kvp;
				while ((kvp = reader.next()) != null) {
					props.set(kvp.key, kvp.value);
				}
			} catch (Exception e) {
				throw ErrorFactory.wrap(e);
			}
		}

		// Runs last, after every copy, with both the built props and the raw connection.
		ConfigReader.configure(props, connection);
	}

}
