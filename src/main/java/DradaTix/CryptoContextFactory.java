package DradaTix;

final class CryptoContextFactory implements ContextFactory {
	public CryptoContextFactory(PropertyStore props, EventLogger logger) {
		this.props = props;
		this.logger = logger;
	}

	@Override
	public SecurityContext createContext(String host, String user,
			String auth, String password) throws Exception {
		if (ctx != null)
			return ctx;

		ContextOptions i = new ContextOptions();
		ctx = new DefaultSecurityContext(props, i, null, logger);
		return ctx;
	}

	private final PropertyStore props;
	private final EventLogger logger;
	private DefaultSecurityContext ctx;
}
