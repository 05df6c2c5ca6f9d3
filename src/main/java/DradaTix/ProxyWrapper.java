package DradaTix;

public class ProxyWrapper implements ProxyListener {

	private ProxyEngine cipher = null;
	private ProxyListener listener = null;

	public ProxyWrapper() {
		this(null);
	}

	public ProxyWrapper(ProxyListener listener) {
		this(listener, null);
	}

	public ProxyWrapper(ProxyListener listener, Object owner) {
		this.listener = listener;
		try {
			cipher = new ProxyEngine(this, owner == null ? this : owner);
			cipher.initializing = true;
			cipher.setActive(false);
			cipher.setProxyType(0);
			cipher.setProxyServer("");
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
		cipher.initializing = false;
	}

	public String getAttribute(String attributeName) {
		try {
			return cipher.getAttribute(attributeName);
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

	@Override
	public void onEvent(int event, String message, int httpStatusCode, String httpStatusLine, String headers,
			String cookies, int dataLength) {
		if (listener != null)
			listener.onEvent(event, message, httpStatusCode, httpStatusLine, headers, cookies, dataLength);
	}
}
