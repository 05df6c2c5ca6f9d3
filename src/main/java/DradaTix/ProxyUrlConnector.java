package DradaTix;

/**
 * Builds a URL and sends a single request to it when the connection is closed.
 */
public class ProxyUrlConnector
			implements UrlBuilder {
	private String url;

	@Override
	public void buildUrl(String socketHostname, int socketPort, String command, boolean ssl) {

		StringBuilder sb = new StringBuilder();
		if (ssl) {
			sb.append("https://");
		} else {
			sb.append("http://");
		}
		// Host, port and command are appended as given; the command is not escaped.
		sb.append(socketHostname).append(":").append(socketPort).append("?").append(command);
		url = sb.toString();
	}

	public void closeConnection() {

		// Without a built URL, closing sends nothing.
		if (!StringUtils.isNullOrEmpty(url)) {
			HttpRequester connector = new HttpRequester();
			// Ask the request to detect thread interrupts
			connector.addOption("DetectThreadInterrupt=true");
			try {
				connector.send(url);
			} catch (RequestException excpt) {
				// Log the exception but continue to clean the system
				LogUtil.logException(excpt);
			}
			// Cleared even when the send fails, so a second close sends nothing.
			url = null;
		}
	}

} // class ProxyUrlConnector
