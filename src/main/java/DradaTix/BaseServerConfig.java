/*
 * Wraps an Apache MINA SSHD server behind settings kept by name and a map of sessions keyed by an
 * id this class assigns. getProperty reads or writes the settings and uses the Listening property
 * to start or stop the server. listen wires SSHD's authentication, connection, session, service,
 * channel, subsystem and file system hooks to abstract callbacks: each callback gets the session
 * id and usually a one-element boolean array whose value decides acceptance. sessionCreated
 * creates a ServerSession through createSession and stores it under its id; sessionClosed removes
 * it and reports the end. While the server is not null it is listening.
 */
package DradaTix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.Service;
import org.apache.sshd.common.ServiceFactory;
import org.apache.sshd.common.io.IoAcceptor;
import org.apache.sshd.common.io.IoServiceEventListener;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerConnectionServiceFactory;
import org.apache.sshd.server.session.ServerUserAuthServiceFactory;
import org.apache.sshd.server.subsystem.SubsystemFactory;

/**
 * SSH server on Apache MINA SSHD: settings by name (the generic properties),
 * sessions by id, and the connection, authentication and channel hooks its
 * subclass answers. The property Listening starts and stops the server on
 * LocalHost:LocalPort (0 picks a free port); provider may be the host key's
 * KeyPairProvider, else a key is generated.
 */
abstract class BaseServerConfig {
    /**
     * Every known setting and its starting value, as name=value pairs joined by ';'; an empty
     * value such as LocalHost= stands for an empty string.
     */
    private static final String DEFAULTS = "Enabled=true;LocalHost=;LocalPort=0;UserName=;RootDirCheck=false;"
            + "AllowPasswordAuth=true;AllowKeyboardAuth=true;AllowPublicKeyAuth=true;AllowHostbasedAuth=false;"
            + "AllowNoneAuth=false;AllowGssapiAuth=false;PublicKeyAlgorithms=ssh-ed25519,ecdsa-sha2-nistp256,"
            + "ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256,ssh-rsa;MaxAuthTries=6;MaxAuthTime=120;"
            + "Timeout=60;IdleTimeout=0;LogDebug=false;BannerEnabled=false;DirListBufferSize=100;MaxSessions=10;HomeDir=;"
            + "KeepAlive=false;KeepAliveInterval=0;Compression=false;MaxPacketCount=0;AllowTcpForwarding=false;"
            + "AllowX11Forwarding=false;MaxStartups=10;WindowSize=2097152;MaxPacketSize=32768";
    /**
     * Attribute on each SSHD session that holds the id this class gave it, linking SSHD callbacks
     * back to the sessions map.
     */
    private static final AttributeKey<String> SESSION_ID = new AttributeKey<>();

    /**
     * Case-insensitive, so "localport" and "LocalPort" name the same setting; only the names from
     * DEFAULTS are present, since getProperty rejects other names.
     */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Concurrent map, since SSHD calls the session listeners from its own threads.
     */
    private final Map<String, ServerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Session ids are its successive values as text, starting at "1".
     */
    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Used as the host key source when it is a KeyPairProvider.
     */
    private final Object provider;
    /**
     * Non-null only between a successful start in listen and setClosed.
     */
    private SshServer server;

    protected BaseServerConfig(Object addedTo, Object provider) {
        this.provider = provider;
        loadDefaults();
    }

    /**
     * Splits each pair at its first '=', so "LocalPort=0" gives name LocalPort and value "0";
     * reset runs this again, returning every value to its default.
     */
    private void loadDefaults() {
        for (String setting : DEFAULTS.split(";")) {
            int i = setting.indexOf('=');
            settings.put(setting.substring(0, i), setting.substring(i + 1));
        }
    }

    public void reset() {
        loadDefaults();
    }

    /**
     * Reads the setting with StringUtils.toInt, passing 0 as the fallback argument.
     */
    private int num(String name) {
        return StringUtils.toInt(settings.get(name), 0);
    }

    /**
     * Reads the setting with StringUtils.toBoolean, passing false as the fallback argument.
     */
    private boolean flag(String name) {
        return StringUtils.toBoolean(settings.get(name), false);
    }

    /**
     * Gets (value null) or sets a server setting by name; Listening starts or
     * stops the server, LocalPort reads the bound port while listening.
     */
    protected String getProperty(PropertyRequest request) {
        // Listening is checked before the known-names test because it is not a stored setting;
        // reading it tells whether the server is running.
        if (request.isProperty("Listening")) {
            if (request.isGet())
                return "" + (server != null);
            if (request.getBoolValue())
                listen();
            else
                setClosed(true, true);
        } else if (request.isProperty("LocalPort") && request.isGet() && server != null) {
            // While listening, LocalPort gives the port actually bound, which differs from the
            // stored 0 when a free port was picked.
            return "" + server.getPort();
        } else if (!settings.containsKey(request.getName())) {
            // Names outside DEFAULTS fail with code 2002 on both get and set.
            throw new DriverException(2002, "Unknown property: " + request.getName());
        } else if (request.isGet()) {
            return settings.get(request.getName());
        } else if (request.isProperty("RootDirCheck")) {
            // Goes through setRootDirCheck, so a subclass override of that setter sees the change.
            setRootDirCheck(request.getBoolValue());
        } else {
            settings.put(request.getName(), request.getValue());
        }
        return "";
    }

    private void listen() {
        // Calling listen while already listening does nothing.
        if (server != null)
            return;
        SshServer s = SshServer.setUpDefaultServer();
        // An empty LocalHost is passed to SSHD as null rather than as an empty host name.
        s.setHost(settings.get("LocalHost").isEmpty() ? null : settings.get("LocalHost"));
        s.setPort(num("LocalPort"));
        s.setKeyPairProvider(provider instanceof KeyPairProvider ? (KeyPairProvider) provider : new SimpleGeneratorHostKeyProvider());
        CoreModuleProperties.WINDOW_SIZE.set(s, (long) num("WindowSize"));
        CoreModuleProperties.MAX_PACKET_SIZE.set(s, (long) num("MaxPacketSize"));
        // Password logins reach authenticate with an empty public key, and key logins with an
        // empty password; the key is passed in its text form from PublicKeyEntry.toString.
        s.setPasswordAuthenticator((user, password, ss) -> authenticate(ss, user, password, "password", ""));
        s.setPublickeyAuthenticator((user, key, ss) -> authenticate(ss, user, "", "publickey", PublicKeyEntry.toString(key)));
        s.setIoServiceEventListener(new IoServiceEventListener() {
            @Override
            public void connectionAccepted(IoAcceptor acceptor, SocketAddress local, SocketAddress remote,
                    SocketAddress service) throws IOException {
                InetSocketAddress r = (InetSocketAddress) remote;
                // The accept flag starts at the Enabled setting; onConnectionAttempt may change
                // it, and throwing here refuses the connection.
                boolean[] accept = {flag("Enabled")};
                onConnectionAttempt(r.getHostString(), r.getPort(), accept);
                if (!accept[0])
                    throw new IOException("Connection from " + r + " refused");
            }
        });
        s.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                // The id is taken and stored before createSession and bind, so every later
                // callback for this session finds it in the map.
                String id = "" + lastId.incrementAndGet();
                session.setAttribute(SESSION_ID, id);
                ServerSession ss = createSession(null, "");
                ss.bind(id, (org.apache.sshd.server.session.ServerSession) session);
                sessions.put(id, ss);
            }

            @Override
            public void sessionEvent(Session session, Event event) {
                if (event == Event.Authenticated)
                    onSessionStart(session.getAttribute(SESSION_ID), session.getUsername());
            }

            @Override
            public void sessionDisconnect(Session session, int reason, String msg, String language, boolean initiator) {
                onDisconnect(session.getAttribute(SESSION_ID), reason, msg);
            }

            @Override
            public void sessionClosed(Session session) {
                String id = session.getAttribute(SESSION_ID);
                // The session is removed only once; a missing id or an entry already removed
                // returns early, so onSessionEnd and onConnectionClose run at most once per
                // session.
                ServerSession ss = id == null ? null : sessions.remove(id);
                if (ss == null)
                    return;
                onSessionEnd(id, ss);
                InetSocketAddress r = (InetSocketAddress) session.getRemoteAddress();
                onConnectionClose(r.getHostString(), r.getPort(), id);
            }
        });
        // The user-auth service is offered only when onServiceRequest sets accept, which starts
        // false; the connection service is added without a check.
        s.setServiceFactories(List.of(new ServiceFactory() {
            @Override
            public String getName() {
                return ServerUserAuthServiceFactory.INSTANCE.getName();
            }

            @Override
            public Service create(Session session) throws IOException {
                boolean[] accept = {false};
                onServiceRequest(session.getAttribute(SESSION_ID), getName(), accept);
                if (!accept[0])
                    throw new IOException("Service " + getName() + " refused");
                return ServerUserAuthServiceFactory.INSTANCE.create(session);
            }
        }, ServerConnectionServiceFactory.INSTANCE));
        // Only "session" channels are offered; returning null when onOpenChannel leaves accept
        // false refuses the channel.
        s.setChannelFactories(List.of(new ChannelFactory() {
            @Override
            public String getName() {
                return "session";
            }

            @Override
            public Channel createChannel(Session session) {
                boolean[] accept = {false};
                onOpenChannel(session.getAttribute(SESSION_ID), "", getName(), new byte[0], accept);
                return accept[0] ? new ChannelSession() : null;
            }
        }));
        s.setSubsystemFactories(List.of(new SubsystemFactory() {
            @Override
            public String getName() {
                return "sftp";
            }

            @Override
            public Command createSubsystem(ChannelSession channel) throws IOException {
                // Builds the bytes of a subsystem channel request (message byte 98, want-reply
                // true, the type "subsystem", the recipient channel and the name "sftp") so
                // onChannelRequest sees it in wire form.
                ByteArrayBuffer request = new ByteArrayBuffer();
                request.putByte((byte) 98);
                request.putBoolean(true);
                request.putString("subsystem");
                request.putInt(channel.getRecipient());
                request.putString(getName());
                boolean[] accept = {false};
                String id = channel.getSession().getAttribute(SESSION_ID);
                onChannelRequest(id, "" + channel.getChannelId(), "subsystem", request.getCompactData(), accept);
                // When accepted, the subsystem comes from the ServerSession stored under this
                // session's id.
                return accept[0] ? sessions.get(id).createSubsystem(channel) : null;
            }
        }));
        s.setFileSystemFactory(new FileSystemFactory() {
            @Override
            public Path getUserHomeDir(SessionContext ctx) {
                return null;
            }

            @Override
            public FileSystem createFileSystem(SessionContext ctx) throws IOException {
                // Each session's file system comes from its ServerSession, looked up by the id
                // stored on the SSHD session.
                return sessions.get(ctx.getAttribute(SESSION_ID)).createFileSystem(ctx);
            }
        });
        try {
            // server is set only after start succeeds, so a failed start leaves it null and listen
            // can be tried again.
            s.start();
        } catch (IOException e) {
            throw new DriverException(e);
        }
        server = s;
    }

    private boolean authenticate(org.apache.sshd.server.session.ServerSession session, String user, String password,
            String authType, String publicKey) {
        // Authentication fails unless onAuthenticate sets the flag; the partial-success array it
        // also gets is not read after the call.
        boolean[] authenticated = {false};
        InetSocketAddress r = (InetSocketAddress) session.getRemoteAddress();
        onAuthenticate(session.getAttribute(SESSION_ID), user, password, authType, publicKey, authenticated,
                new boolean[1], getPublicKeyAlgorithms(), r.getHostString());
        return authenticated[0];
    }

    /** Closing stops listening and drops the connections, at once when now is set. */
    protected void setClosed(boolean closed, boolean now) {
        // Does nothing when closed is false or the server is not running.
        if (!closed || server == null)
            return;
        try {
            server.stop(now);
        } catch (IOException e) {
            throw new DriverException(e);
        }
        // Cleared after a successful stop, so Listening reads false and listen can start a new
        // server.
        server = null;
    }

    public ServerSession getSession(Object sessionId) {
        // A null id gives null instead of a map lookup.
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public Map<String, ServerSession> getSessions() {
        // The live map, so it changes as sessions open and close.
        return sessions;
    }

    public int getActiveCount() {
        return sessions.size();
    }

    protected void logEvent(String sessionId, String message) {
        // Logs at priority 2 with empty data.
        logEntry(sessionId, 2, message, "");
    }

    protected abstract ServerSession createSession(Socket socket, String userName);

    public abstract void setListener(Object value);

    /**
     * accept arrives holding the Enabled setting; leaving it false refuses the connection.
     */
    protected abstract void onConnectionAttempt(String host, int port, boolean[] accept);

    protected abstract void onConnectionClose(String host, int port, String sessionId);

    public void onSessionStart(String sessionId, String userName) {
    }

    public abstract void onAuthenticate(String sessionId, String userName, String password, String authType,
            String publicKey, boolean[] authSucceed, boolean[] partialSucceed, String[] authKeyTypes, String sourceIP);

    public abstract void onOpenChannel(String sessionId, String channelId, String channelType, byte[] data, boolean[] accept);

    public void onChannelData(String sessionId, String channelId, byte[] incoming) {
    }

    public abstract void onChannelRequest(String sessionId, String channelId, String channelType, byte[] incoming,
            boolean[] accept);

    public void onChannelEvent(String connId, String sessionId, String channelId, byte[] incoming) {
    }

    public abstract void onServiceRequest(String sessionId, String serviceType, boolean[] accept);

    public abstract void logMessage(String host, String message);

    public abstract void logEntry(String sessionId, int priority, String message, String data);

    public void onSessionEnd(String sessionId, SessionInfo sessionInfo) {
    }

    public void onForward(String sessionId, int serverPort, String serverIP, int[] forwardingPort, String[] originIP,
            String[] destinationIP, String[] targetIP) {
    }

    protected void onDisconnect(String sessionId, int reason, String description) {
    }

    public boolean isRootDirCheck() { return flag("RootDirCheck"); }
    /**
     * Stores the value with no further check.
     */
    public void setRootDirCheck(boolean v) throws DriverException { settings.put("RootDirCheck", "" + v); }
    public void setEnabled(boolean v) { settings.put("Enabled", "" + v); }
    public void setWindowSize(int v) { settings.put("WindowSize", "" + v); }
    public void setMaxPacketSize(int v) { settings.put("MaxPacketSize", "" + v); }
    public void setUserName(String v) { settings.put("UserName", v); }
    public boolean isAllowPasswordAuth() { return flag("AllowPasswordAuth"); }
    public boolean isAllowKeyboardAuth() { return flag("AllowKeyboardAuth"); }
    public boolean isAllowPublicKeyAuth() { return flag("AllowPublicKeyAuth"); }
    public boolean isAllowHostbasedAuth() { return flag("AllowHostbasedAuth"); }
    public boolean isAllowNoneAuth() { return flag("AllowNoneAuth"); }
    public boolean isAllowGssapiAuth() { return flag("AllowGssapiAuth"); }
    /**
     * Splits the comma list of algorithms; an empty setting gives an empty array.
     */
    public String[] getPublicKeyAlgorithms() { String v = settings.get("PublicKeyAlgorithms"); return v.isEmpty() ? new String[0] : v.split(","); }
    public int getMaxAuthTries() { return num("MaxAuthTries"); }
    public int getMaxAuthTime() { return num("MaxAuthTime"); }
    public int getTimeout() { return num("Timeout"); }
    public int getIdleTimeout() { return num("IdleTimeout"); }
    public boolean getLogDebug() { return flag("LogDebug"); }
    public boolean getBannerEnabled() { return flag("BannerEnabled"); }
    public int getDirListBufferSize() { return num("DirListBufferSize"); }
    public int getMaxSessions() { return num("MaxSessions"); }
    public String getHomeDir() { return settings.get("HomeDir"); }
    public boolean getKeepAlive() { return flag("KeepAlive"); }
    public int getKeepAliveInterval() { return num("KeepAliveInterval"); }
    public boolean getCompression() { return flag("Compression"); }
    public int getMaxPacketCount() { return num("MaxPacketCount"); }
    public boolean getAllowTcpForwarding() { return flag("AllowTcpForwarding"); }
    public boolean getAllowX11Forwarding() { return flag("AllowX11Forwarding"); }
    public int getMaxStartups() { return num("MaxStartups"); }
}
