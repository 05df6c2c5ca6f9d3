/*
 * Wraps a ProxyEngine that reports back to this object. Its log, data and event callbacks are
 * forwarded to an optional listener, and checked DriverExceptions are rethrown as
 * DriverRuntimeException.
 */
package DradaTix;

public class ProxyWrapper implements ProxyListener {

	private ProxyEngine engine = null;
	private ProxyListener listener = null;

	public ProxyWrapper() {
		this(null);
	}

	public ProxyWrapper(ProxyListener listener) {
		this(listener, null);
	}

	/**
	 * owner defaults to this wrapper. While initializing is raised, the engine is set inactive,
	 * with proxy type 0 and an empty proxy server.
	 */
	public ProxyWrapper(ProxyListener listener, Object owner) {
		this.listener = listener;
		try {
			engine = new ProxyEngine(this, owner == null ? this : owner);
			engine.initializing = true;
			engine.setActive(false);
			engine.setProxyType(0);
			engine.setProxyServer("");
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
		engine.initializing = false;
	}

	public String getAttribute(String attributeName) {
		try {
			return engine.getAttribute(attributeName);
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	@Override
	public void onLog(int level, String message) {
		if (listener != null)
			listener.onLog(level, message);
	}

	@Override
	public void onData(byte[] data) {
		if (listener != null)
			listener.onData(data);
	}

	/**
	 * All seven event arguments are passed through unchanged; with no listener the event is
	 * dropped.
	 */
	@Override
	public void onEvent(int event, String message, int httpStatusCode, String httpStatusLine, String headers,
			String cookies, int dataLength) {
		if (listener != null)
			listener.onEvent(event, message, httpStatusCode, httpStatusLine, headers, cookies, dataLength);
	}
}
