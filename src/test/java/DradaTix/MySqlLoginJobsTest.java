package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MySqlLoginJobsTest {

    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final List<String> failed = Collections.synchronizedList(new ArrayList<>());
    final ServerSettings settings = new ServerSettings();
    final ConnectionRegistry registry = new ConnectionRegistry();
    final List<AuthHandler> handlers = Collections.synchronizedList(new ArrayList<>());

    static byte[] readPacket(InputStream in) throws IOException {
        byte[] head = new DataInputStream(in).readNBytes(4);
        if (head.length < 4)
            throw new IOException("closed");
        int n = (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16;
        byte[] p = new byte[n + 4];
        System.arraycopy(head, 0, p, 0, 4);
        new DataInputStream(in).readFully(p, 4, n);
        return p;
    }

    /** Drives AuthHandler over one client connection; after login every command gets OK, QUIT ends. */
    void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String host = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            registry.register(host, (InetSocketAddress) s.getRemoteSocketAddress(), settings.userStore);
            AuthHandler h = new AuthHandler(host, settings, registry);
            handlers.add(h);
            h.setLogger((level, source, message) -> log.add(level + " " + message));
            h.setListener((protocol, user) -> failed.add(protocol + " " + user));
            out.write(h.createHandshakeResponse(0, 7, false, false));
            out.write(h.handleHandshake(readPacket(in), new SessionVariables(null), () -> {
                throw new IOException("no TLS");
            }));
            if (h.getState() == AuthHandler.AuthState.AuthSwitch)
                out.write(h.handleAuthSwitch(readPacket(in)));
            while (h.getState() == AuthHandler.AuthState.Authenticated) {
                byte[] cmd = readPacket(in);
                if (cmd[4] == 1)
                    break;
                out.write(PacketUtil.buildOkPacket(SequenceId.of(cmd[3]), 0, 0, 0, "", false, MySqlCharset.DEFAULT));
            }
        } catch (IOException e) {
            // client went away
        } catch (Exception e) {
            log.add("server error " + e);
        }
    }

    int start(ServerSocket server) {
        Thread t = new Thread(() -> {
            while (!server.isClosed())
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static Connection connect(int port, String user, String password) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        p.setProperty("sslMode", "disable");
        return DriverManager.getConnection("jdbc:mariadb://localhost:" + port + "/test", p);
    }

    @Test
    void mariadbDriverLogsInWithNativePassword() throws Exception {
        UserAccount alice = new UserAccount("alice", "s3cret", "user");
        settings.userStore = name -> name.equals("alice") ? alice : null;
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            int port = start(server);
            try (Connection c = connect(port, "alice", "s3cret")) {
                assertFalse(c.isClosed());
            }
            assertEquals("alice", handlers.get(0).getUser());
            assertEquals("test", handlers.get(0).getDatabase());
            assertTrue(log.stream().anyMatch(m -> m.startsWith("2 User alice connected from 127.0.0.1:")), log.toString());

            SQLException denied = assertThrows(SQLException.class, () -> connect(port, "alice", "wrong"));
            assertEquals(1045, denied.getErrorCode());
            assertEquals("28000", denied.getSQLState());
            assertTrue(denied.getMessage().contains("Access denied for user 'alice'@'127.0.0.1'"), denied.getMessage());
            assertThrows(SQLException.class, () -> connect(port, "bob", "s3cret"));
            assertEquals(List.of("MySQL alice", "MySQL bob"), failed);
            assertEquals(2, registry.getFailedLogins("127.0.0.1"));
        }
    }

    static byte[] nativeAnswer(byte[] scramble, String password) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] h1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
        byte[] h2 = sha1.digest(h1);
        sha1.update(scramble);
        byte[] mask = sha1.digest(h2);
        for (int i = 0; i < 20; i++)
            h1[i] ^= mask[i];
        return h1;
    }

    static byte[] handshakeResponse(int caps, int charset, String user, byte[] auth, String db, String plugin) {
        PacketWriter p = new PacketWriter();
        p.writeInt(caps);
        p.writeInt(1 << 24);
        p.writeByte(charset);
        p.writeBytes(new byte[23]);
        PacketUtil.writeNullTerminatedString(p, user, MySqlCharset.DEFAULT);
        p.writeByte(auth.length);
        p.writeBytes(auth);
        PacketUtil.writeNullTerminatedString(p, db, MySqlCharset.DEFAULT);
        PacketUtil.writeNullTerminatedString(p, plugin, MySqlCharset.DEFAULT);
        return PacketUtil.wrapPacket(p, (byte) 1);
    }

    AuthHandler handler(UserAccount account) throws Exception {
        settings.userStore = name -> name.equals("alice") ? account : null;
        registry.register("c1", new InetSocketAddress("127.0.0.1", 5000), settings.userStore);
        AuthHandler h = new AuthHandler("c1", settings, registry);
        h.setLogger((level, source, message) -> log.add(level + " " + message));
        byte[] greeting = h.createHandshakeResponse(0, 7, false, false);
        assertEquals(10, greeting[4]);
        assertEquals(AuthHandler.AuthState.SentScramble, h.getState());
        return h;
    }

    @Test
    void cachingSha2ClientIsSwitchedToNativePassword() throws Exception {
        AuthHandler h = handler(new UserAccount("alice", "s3cret", "user"));
        SessionVariables sv = new SessionVariables(null);
        byte[] sw = h.handleHandshake(handshakeResponse(0x8A208, 45, "alice", new byte[32], "db1", "caching_sha2_password"), sv, null);
        assertEquals(AuthHandler.AuthState.AuthSwitch, h.getState());
        assertEquals(2, sw[3]);
        assertEquals((byte) 0xFE, sw[4]);
        String plugin = "mysql_native_password";
        assertEquals(plugin, new String(sw, 5, plugin.length(), StandardCharsets.UTF_8));
        byte[] scramble = Arrays.copyOfRange(sw, 6 + plugin.length(), 26 + plugin.length());
        PacketWriter answer = new PacketWriter();
        answer.writeBytes(nativeAnswer(scramble, "s3cret"));
        byte[] ok = h.handleAuthSwitch(PacketUtil.wrapPacket(answer, (byte) 3));
        assertEquals(4, ok[3]);
        assertEquals(0, ok[4]);
        assertEquals(AuthHandler.AuthState.Authenticated, h.getState());
        assertEquals("db1", h.getDatabase());
        assertEquals("utf8mb4", sv.get(SessionVariables.CHARACTER_SET_CLIENT));
        assertEquals("4194304", sv.get(SessionVariables.MAX_ALLOWED_PACKET));
    }

    @Test
    void handshakeErrorsAndExternalAuthenticator() throws Exception {
        UserAccount alice = new UserAccount("alice", "s3cret", "user");
        byte[] err = handler(alice).handleHandshake(handshakeResponse(0x8A208, 99, "alice", new byte[0], "", ""),
                new SessionVariables(null), null);
        assertEquals((byte) 0xFF, err[4]);
        assertEquals(1043, (err[5] & 0xFF) | (err[6] & 0xFF) << 8);
        assertTrue(new String(err, 13, err.length - 13).contains("The Charset 99 is not supported"));

        err = handler(alice).handleHandshake(Arrays.copyOf(handshakeResponse(0x8A208, 33, "alice", new byte[0], "", ""), 20),
                new SessionVariables(null), null);
        assertTrue(new String(err, 13, err.length - 13).startsWith("Invalid handshake authentication packet"));

        AuthHandler old = handler(alice);
        err = old.handleHandshake(handshakeResponse(0x8A008, 33, "alice", new byte[20], "", ""), new SessionVariables(null), null);
        assertEquals((byte) 0xFF, err[4]);

        CryptoContextFactory contexts = new CryptoContextFactory(new Properties(), null);
        settings.authenticator = (host, user, password, ok, error, context, props) -> {
            try {
                context[0] = contexts.createContext(host, user, "mysql", password);
            } catch (Exception e) {
                error.append(e);
            }
        };
        AuthHandler h = handler(alice);
        byte[] greeting = h.createHandshakeResponse(0, 7, false, false);
        int v = 5;
        while (greeting[v] != 0)
            v++;
        byte[] scramble = new byte[20];
        System.arraycopy(greeting, v + 5, scramble, 0, 8);
        System.arraycopy(greeting, v + 32, scramble, 8, 12);
        byte[] ok = h.handleHandshake(handshakeResponse(0x8A208, 33, "alice", nativeAnswer(scramble, "s3cret"), "", "mysql_native_password"),
                new SessionVariables(null), null);
        assertEquals(0, ok[4]);
        assertNotNull(settings.securityContext);
        assertSame(settings.securityContext, contexts.createContext("h", "u", "a", "p"));
    }

    @Test
    void clearPasswordAndTlsCapability() throws Exception {
        UserAccount alice = new UserAccount("alice", "s3cret", "user");
        AuthHandler h = handler(alice);
        byte[] greeting = h.createHandshakeResponse(0, 7, true, false);
        int v = 5;
        while (greeting[v] != 0)
            v++;
        int caps = (greeting[v + 14] & 0xff) | (greeting[v + 15] & 0xff) << 8;
        assertEquals(0x800, caps & 0x800);
        byte[] ok = h.handleHandshake(handshakeResponse(0x8A208, 33, "alice", "s3cret\0".getBytes(StandardCharsets.UTF_8), "", "mysql_clear_password"),
                new SessionVariables(null), null);
        assertEquals(0, ok[4]);
    }
}
