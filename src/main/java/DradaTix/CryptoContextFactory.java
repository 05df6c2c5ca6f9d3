/*
 * Hands out one security context, built lazily from the stored properties and logger. The first
 * createContext call creates it, and every later call returns that same object whatever host,
 * user, auth or password it is given.
 */
package DradaTix;

import java.util.Properties;

final class CryptoContextFactory implements ContextFactory {
	public CryptoContextFactory(Properties props, EventLogger logger) {
		this.props = props;
		this.logger = logger;
	}

	@Override
	public SecurityContext createContext(String host, String user,
			String auth, String password) throws Exception {
		if (ctx != null)
			return ctx;

		ContextOptions options = new ContextOptions();
		ctx = new DefaultSecurityContext(props, options, null, logger);
		return ctx;
	}

	private final Properties props;
	private final EventLogger logger;
	private DefaultSecurityContext ctx;
}
