package DradaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

//
// Workload identity federation authenticator. Obtains a cloud provider
// identity token (AWS/Azure/GCP/OIDC) and sends it to the Snowflake server
// for authentication.
//
public class WorkloadIdentityAuthenticator extends SnowflakeAuthenticator {
	/**
	 * Both fields are set in openSession and read by getLoginData.
	 */
	private String token;
	private String provider;

	//
	// Constructor
	//
	public WorkloadIdentityAuthenticator(
			RequestConfig connProps) {
		super(connProps);
	}

	//
	// Overrides the base openSession to resolve the workload identity token
	// before opening a session.
	//
	@Override
	public SessionState openSession()
			throws Exception {
		// Order matters: resolveToken expects a checked, uppercased provider, and getLoginData
		// needs both fields before the base opens the session.
		validateProperties();
		provider = resolveProvider();
		token = resolveToken(provider);

		return super.openSession();
	}

	//
	// Verify required connection properties before invoking the server.
	//
	// @throws Exception if required properties are missing
	//
	@Override
	protected void validateProperties()
			throws Exception {
		super.validateProperties();

		if (StringUtils.isNullOrEmpty(
				connProps.getProperty("user")))
			throw ErrorFactory.create(
					new MessageBuilder.SqlErrorInfoBuilder().message(
							"The parameter '{0}' is missing from the connection properties.",
							new Object[] {"user"}).build());

		// OIDC requires a pre-supplied token at connection time
		if (StringUtils.equalsIgnoreCase(
				connProps.getProperty("WorkloadIdentityProvider"),
				"OIDC") &&
			StringUtils.isNullOrEmpty(
					connProps.getProperty("WorkloadIdentityToken")))
			throw ErrorFactory.create(
					new MessageBuilder.SqlErrorInfoBuilder().message(
							"The parameter '{0}' is missing from the connection properties.",
							new Object[] {"WorkloadIdentityToken"}).build());
	}

	//
	// Returns login data for workload identity login
	//
	@Override
	protected List getLoginData() {
		// Name and value entries are appended alternately after the client properties.
		ArrayList loginData = buildClientProperties();

		loginData.add("AUTHENTICATOR");
		loginData.add("WORKLOAD_IDENTITY");
		loginData.add("TOKEN");
		loginData.add(StringUtils.escapeJson(token, false));
		loginData.add("PROVIDER");
		// Not escaped, since resolveProvider limits it to AWS, AZURE, GCP or OIDC.
		loginData.add(provider);
		loginData.add("LOGIN_NAME");
		loginData.add(StringUtils.escapeJson(
				connProps.getProperty("user"), false));

		return(loginData);
	}

	//
	// Reads and validates the WorkloadIdentityProvider property
	//
	private String resolveProvider()
			throws Exception {
		String provider = connProps.getProperty(
				"WorkloadIdentityProvider");

		if (StringUtils.isNullOrEmpty(provider))
			throw ErrorFactory.create(
					new MessageBuilder.SqlErrorInfoBuilder().message(
							"The parameter '{0}' is missing from the connection properties.",
							new Object[] {"WorkloadIdentityProvider"}).build());

		// Stored in uppercase, so "aws" is sent as AWS.
		String providerName = StringUtils.toUpperCase(provider);

		if (!StringUtils.equalsIgnoreCase(providerName, "AWS") &&
			!StringUtils.equalsIgnoreCase(providerName, "AZURE") &&
			!StringUtils.equalsIgnoreCase(providerName, "GCP") &&
			!StringUtils.equalsIgnoreCase(providerName, "OIDC"))
			throw ErrorFactory.create(
					new MessageBuilder(
							"Unsupported WorkloadIdentityProvider: " +
							provider +
							". Accepted values are AWS, AZURE, GCP, or OIDC."));

		return providerName;
	}

	//
	// Resolves the workload identity token for the given provider
	//
	private String resolveToken(
			String provider)
			throws Exception {
		// Anything else is OIDC, because resolveProvider already rejected other values.
		if (StringUtils.equalsIgnoreCase(provider, "AWS"))
			return buildAwsToken();
		else if (StringUtils.equalsIgnoreCase(provider, "AZURE"))
			return fetchAzureToken();
		else if (StringUtils.equalsIgnoreCase(provider, "GCP"))
			return fetchGcpToken();
		else
			return fetchOidcToken();
	}

	//
	// Builds a base64-encoded JSON AWS SigV4 attestation token by signing a
	// GetCallerIdentity request with the instance credentials.
	//
	private String buildAwsToken()
			throws Exception {
		// Get IMDSv2 token for metadata requests
		String imdsToken = fetchImdsToken();

		// Resolve credentials from the instance metadata service
		String accessKeyId = null;
		String secretAccessKey = null;
		String sessionToken = null;

		// Throws if the key id or secret is missing. The session token may be empty.
		String[] imdsCredentials = fetchAwsCredentials(imdsToken);
		accessKeyId = imdsCredentials[0];
		secretAccessKey = imdsCredentials[1];
		sessionToken = imdsCredentials[2];

		// Resolve region from IMDS
		String region = fetchAwsRegion(imdsToken);

		// Build the GetCallerIdentity request URL
		String stsUrl = MessageFormatter.format(
				"https://sts.{0}.amazonaws.com/?Action=GetCallerIdentity&Version=2011-06-15",
				region);

		SnowflakeDateTime now = SnowflakeDateTime.now();
		String amzDate = now.formatUtc("yyyyMMdd'T'HHmmss'Z'");
		// Hash of the empty body, matching the empty payload passed to sign.
		String payloadHash = AwsSigner.sha256Hex("");

		// Build headers
		Hashtable headers = new Hashtable<>();
		headers.put("x-amz-date", amzDate);
		headers.put("x-amz-content-sha256", payloadHash);
		headers.put("x-snowflake-audience", "snowflakecomputing.com");

		// Hashtable rejects null values, so the optional token is added only when present. It is
		// added before signing because sign is given these headers.
		if (!StringUtils.isNullOrEmpty(sessionToken))
			headers.put("x-amz-security-token", sessionToken);

		// Sign the request
		String authorization = AwsSigner.sign(
				"sts", accessKeyId, secretAccessKey, now, region,
				"POST", stsUrl, "", headers);

		// Build JSON attestation document
		String host = AwsSigner.extractHost(stsUrl);

		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"url\":\"").append(StringUtils.escapeJson(stsUrl, false)).append("\",");
		json.append("\"method\":\"POST\",");
		json.append("\"headers\":{");
		json.append("\"Authorization\":[\"").append(StringUtils.escapeJson(authorization, false)).append("\"],");
		json.append("\"host\":[\"").append(StringUtils.escapeJson(host, false)).append("\"],");
		json.append("\"x-amz-date\":[\"").append(StringUtils.escapeJson(amzDate, false)).append("\"],");
		json.append("\"x-amz-content-sha256\":[\"").append(payloadHash).append("\"],");
		json.append("\"").append("x-snowflake-audience").append("\":[\"").append("snowflakecomputing.com").append("\"]");

		// Must stay in step with the header added before signing.
		if (!StringUtils.isNullOrEmpty(sessionToken))
			json.append(",\"x-amz-security-token\":[\"")
				.append(StringUtils.escapeJson(sessionToken, false))
				.append("\"]");

		// The first brace closes headers and the second closes the document.
		json.append("}");
		json.append("}");

		return StringUtils.base64Encode(StringUtils.toBytes(json.toString()));
	}

	//
	// Retrieves an IMDSv2 session token from the instance metadata service.
	// Returns null if the request fails, so later requests go without it.
	//
	private String fetchImdsToken() {
		try {
			Hashtable headers = new Hashtable<>();
			// The token lives 300 seconds. Any failure yields null, and later metadata calls then
			// go without the token header.
			headers.put("X-aws-ec2-metadata-token-ttl-seconds", "300");

			return requestMetadata(
					"http://169.254.169.254/latest/api/token",
					"PUT",
					headers);
		} catch (Exception e) {
			return null;
		}
	}

	//
	// Retrieves AWS credentials from EC2 Instance Metadata Service.
	//
	// @return String array of {accessKeyId, secretAccessKey, sessionToken}
	//
	private String[] fetchAwsCredentials(
			String imdsToken)
			throws Exception {
		Hashtable headers = new Hashtable<>();

		if (!StringUtils.isNullOrEmpty(imdsToken))
			headers.put("X-aws-ec2-metadata-token", imdsToken);

		// Get the IAM role name
		String roleName = requestMetadata(
				"http://169.254.169.254/latest/meta-data/iam/security-credentials/",
				"GET",
				headers);

		// Only the first listed role is used, and it is URL-encoded into the next request.
		roleName = StringUtils.firstLine(roleName);

		// Get the credentials for the role
		String credentialsUrl =
				"http://169.254.169.254/latest/meta-data/iam/security-credentials/" +
				StringUtils.urlEncode(roleName);

		String credentialsJson = requestMetadata(
				credentialsUrl,
				"GET",
				headers);

		// Parse the JSON credentials response
		JsonPathReader pathReader = new JsonPathReader();
		pathReader.setInput(credentialsJson);
		pathReader.parse();

		pathReader.select("/json/AccessKeyId");
		String accessKeyId = pathReader.getValue();

		pathReader.select("/json/SecretAccessKey");
		String secretAccessKey = pathReader.getValue();

		pathReader.select("/json/Token");
		String sessionToken = pathReader.getValue();

		// The session token is not checked, because the callers treat an empty one as absent.
		if (StringUtils.isNullOrEmpty(accessKeyId) ||
			StringUtils.isNullOrEmpty(secretAccessKey))
			throw ErrorFactory.create(
					new MessageBuilder(
							"Failed to retrieve AWS credentials from EC2 Instance Metadata Service."));

		return new String[] {accessKeyId, secretAccessKey, sessionToken};
	}

	//
	// Retrieves the AWS region from EC2 IMDS, defaulting to us-east-1
	//
	private String fetchAwsRegion(
			String imdsToken) {
		try {
			Hashtable headers = new Hashtable<>();

			if (!StringUtils.isNullOrEmpty(imdsToken))
				headers.put("X-aws-ec2-metadata-token", imdsToken);

			String regionJson = requestMetadata(
					"http://169.254.169.254/latest/meta-data/placement/region",
					"GET",
					headers);

			// An empty response or any error falls back to us-east-1.
			if (StringUtils.isNullOrEmpty(regionJson))
				return("us-east-1");

			return(StringUtils.firstLine(regionJson));
		} catch (Exception e) {
			return("us-east-1");
		}
	}

	//
	// Fetches an Azure managed identity access token from IMDS.
	//
	private String fetchAzureToken()
			throws Exception {
		String resource = connProps.getProperty(
				"AzureResource");

		// A fixed resource is used when AzureResource is empty.
		if (StringUtils.isNullOrEmpty(resource))
			resource = "api://00000000-0000-0000-0000-000000000000";

		String tokenUrl =
				"http://169.254.169.254/metadata/identity/oauth2/token?api-version=2018-02-01&resource=" +
				StringUtils.urlEncode(resource);

		Hashtable headers = new Hashtable<>();
		// The Azure metadata service requires this header.
		headers.put("Metadata", "true");

		String tokenJson = requestMetadata(
				tokenUrl,
				"GET",
				headers);

		// Parse the JSON response to extract the access_token
		JsonPathReader pathReader = new JsonPathReader();
		pathReader.setInput(tokenJson);
		pathReader.parse();

		pathReader.select("/json/access_token");
		String accessToken = pathReader.getValue();

		if (StringUtils.isNullOrEmpty(accessToken))
			throw ErrorFactory.create(
					new MessageBuilder(
							"Failed to retrieve Azure managed identity token from IMDS."));

		return accessToken;
	}

	//
	// Fetches a GCP identity token from the metadata service.
	//
	private String fetchGcpToken()
			throws Exception {
		String audienceUrl =
				"http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/default/identity?format=full&audience=" +
				StringUtils.urlEncode("snowflakecomputing.com");

		Hashtable headers = new Hashtable<>();
		// The GCP metadata server requires this header.
		headers.put("Metadata-Flavor", "Google");

		// The response body is the token itself, not JSON.
		String identityToken = requestMetadata(
				audienceUrl,
				"GET",
				headers);

		if (StringUtils.isNullOrEmpty(identityToken))
			throw ErrorFactory.create(
					new MessageBuilder(
							"Failed to retrieve GCP identity token from metadata service."));

		return identityToken;
	}

	//
	// Returns the token provided directly on the connection for OIDC
	//
	private String fetchOidcToken() {
		// When the provider is OIDC, validateProperties has already rejected an empty token.
		return connProps.getProperty(
				"WorkloadIdentityToken");
	}

	//
	// Makes an HTTP request to a metadata endpoint
	//
	// @param url the request URL
	// @param method the HTTP method (GET or PUT)
	// @param headers headers to add to the request
	// @return the response body
	//
	private String requestMetadata(
			String url,
			String method,
			Hashtable headers)
			throws Exception {
		// WorkloadIdentityMetadataUrl, when set, replaces the metadata service's scheme://host
		String base = connProps.getProperty("WorkloadIdentityMetadataUrl");
		if (!StringUtils.isNullOrEmpty(base))
			url = base + url.substring(url.indexOf('/', url.indexOf("://") + 3));

		// Build a request configuration targeting the metadata endpoint
		HttpClient2 options = HttpClientFactory.create();
		ConfigReader.configure(options, connProps);
		HttpClient reader = new HttpClient(options, connProps.getLogger());
		reader.setUrl(url);

		// Add metadata headers
		if (headers != null) {
			for (Enumeration keys = headers.keys();
				 keys.hasMoreElements();) {
				// Keys and values are cast to String, and the callers here put only strings.
				String key = (String)keys.nextElement();
				reader.addHeader(key, (String)headers.get(key));
			}
		}

		ChunkDownloadTask downloadTask = new ChunkDownloadTask(reader);

		try {
			HttpExecutor httpExecutor = new HttpExecutor();
			return httpExecutor.send(downloadTask, method);
		} finally {
			// Closed even when send throws.
			downloadTask.close();
		}
	}
}
