package DradaTix;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * One client connection of a BaseServerConfig: the settings it got from the
 * server, applied to its SSH session when the connection is bound.
 */
class ServerSession extends SessionInfo {
    /**
     * Every setting lives here by name; a setting that was never set reads as 0, false or "".
     */
    private final Map<String, Object> values = new HashMap<>();
    private String id;

    void set(String name, Object value) {
        values.put(name, value);
    }

    int num(String name) {
        // A value stored as text, as addOption stores it, fails this cast.
        return (Integer) values.getOrDefault(name, 0);
    }

    boolean flag(String name) {
        return (Boolean) values.getOrDefault(name, false);
    }

    String text(String name) {
        return (String) values.getOrDefault(name, "");
    }

    public String getId() {
        return id;
    }

    /** Applies the authentication, timeout and channel settings to the SSH session of this connection. */
    void bind(String id, org.apache.sshd.server.session.ServerSession ssh) {
        this.id = id;
        // Settings that were never set arrive as 0 here.
        CoreModuleProperties.MAX_AUTH_REQUESTS.set(ssh, num("MaxAuthTries"));
        CoreModuleProperties.AUTH_TIMEOUT.set(ssh, Duration.ofSeconds(num("MaxAuthTime")));
        // IdleTimeout wins when it is positive; otherwise Timeout is used. Both are in seconds.
        CoreModuleProperties.IDLE_TIMEOUT.set(ssh, Duration.ofSeconds(num(num("IdleTimeout") > 0 ? "IdleTimeout" : "Timeout")));
        CoreModuleProperties.MAX_CONCURRENT_CHANNELS.set(ssh, num("MaxSessions"));
        // Methods are offered in this order, and only the three flags read here add one.
        List<String> auth = new ArrayList<>();
        if (flag("AllowPublicKeyAuth"))
            auth.add("publickey");
        if (flag("AllowKeyboardAuth"))
            auth.add("keyboard-interactive");
        if (flag("AllowPasswordAuth"))
            auth.add("password");
        ssh.setUserAuthFactoriesNames(auth);
    }

    /** The files the client sees: the root directory (or the home directory when restricted to it), else the whole file system unless restricted. */
    FileSystem createFileSystem(SessionContext ctx) throws IOException {
        // Under the home-directory restriction HomeDir is used when set, and RootDirectory
        // otherwise.
        String root = flag("RestrictUserToHomeDir") && !text("HomeDir").isEmpty() ? text("HomeDir") : text("RootDirectory");
        // The restriction with no directory at all fails rather than exposing the whole file
        // system.
        if (root.isEmpty() && flag("RestrictUserToHomeDir"))
            throw new IOException("RestrictUserToHomeDir is set but neither HomeDir nor RootDirectory is");
        // With no restriction and no RootDirectory the client sees the default file system.
        return root.isEmpty() ? FileSystems.getDefault() : new VirtualFileSystemFactory(Paths.get(root)).createFileSystem(ctx);
    }

    /** The subsystem run on a channel, or null when this session offers none. */
    Command createSubsystem(ChannelSession channel) throws IOException {
        return null;
    }

    public void addOption(String option) {
        // The value starts after the first '=', so it may contain further '='; an option with no
        // '=' throws StringIndexOutOfBoundsException.
        int i = option.indexOf('=');
        set(option.substring(0, i), option.substring(i + 1));
    }

    public String getUserName() { return text("UserName"); }
    public void setUserName(String v) { set("UserName", v); }
    public String getRootDirectory() { return text("RootDirectory"); }
    public void setRootDirectory(String v) { set("RootDirectory", v); }
    public void setHomeDir(String v) { set("HomeDir", v); }
    public boolean isRestrictUserToHomeDir() { return flag("RestrictUserToHomeDir"); }
    public void setRestrictUserToHomeDir(boolean v) { set("RestrictUserToHomeDir", v); }
    public void setAllowPasswordAuth(boolean v) { set("AllowPasswordAuth", v); }
    public void setAllowKeyboardAuth(boolean v) { set("AllowKeyboardAuth", v); }
    public void setAllowPublicKeyAuth(boolean v) { set("AllowPublicKeyAuth", v); }
    public void setAllowHostbasedAuth(boolean v) { set("AllowHostbasedAuth", v); }
    public void setAllowNoneAuth(boolean v) { set("AllowNoneAuth", v); }
    public void setAllowGssapiAuth(boolean v) { set("AllowGssapiAuth", v); }
    public void setPublicKeyAlgorithms(String[] v) { set("PublicKeyAlgorithms", String.join(",", v)); }
    public void setSupportedKeyType(String v) { set("SupportedKeyType", v); }
    public void setMaxAuthTries(int v) { set("MaxAuthTries", v); }
    public void setMaxAuthTime(int v) { set("MaxAuthTime", v); }
    public void setTimeout(int v) { set("Timeout", v); }
    public void setIdleTimeout(int v) { set("IdleTimeout", v); }
    public void setMaxSessions(int v) { set("MaxSessions", v); }
    public void setBannerEnabled(boolean v) { set("BannerEnabled", v); }
    public void setKeepAlive(boolean v) { set("KeepAlive", v); }
    public void setKeepAliveInterval(int v) { set("KeepAliveInterval", v); }
    public void setCompression(boolean v) { set("Compression", v); }
    public void setMaxPacketCount(int v) { set("MaxPacketCount", v); }
    public void setAllowTcpForwarding(boolean v) { set("AllowTcpForwarding", v); }
    public void setAllowX11Forwarding(boolean v) { set("AllowX11Forwarding", v); }
}
