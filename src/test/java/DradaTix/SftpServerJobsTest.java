package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.SftpVersionSelector;
import org.apache.sshd.sftp.common.SftpException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpServerJobsTest {

    /**
     * Server callbacks may run on other threads, hence the synchronized list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    final ServerListener listener = new ServerListener() {
        @Override
        public void onConnectionAttempt(String host, int port, boolean[] accept) {
            events.add("connect");
        }

        @Override
        public void authenticate(String sessionId, String user, String password, String authType, String key,
                boolean[] ok, boolean[] partial, String[] acceptKeyTypes, String[] supported, String ip) {
            events.add("auth " + user + " " + authType);
            // Only alice with "secret" gets in; anything else is refused.
            ok[0] = user.equals("alice") && password.equals("secret");
        }

        @Override
        public void notifyName(String sessionId, String dir, String name, String type, int[] accept) {
            events.add(type + " " + name);
            // A nonzero accept refuses the operation. The client then sees the remove of keep.txt
            // fail.
            if (type.equals("remove") && name.equals("keep.txt"))
                accept[0] = 1;
        }

        @Override
        public void notifyOffset(String sessionId, String dir, String name, long offset, int type, int[] accept) {
            // Type 0 is a read; any other type is logged as a write.
            events.add((type == 0 ? "read " : "write ") + name + "@" + offset);
        }

        @Override
        public void notifyClose(String sessionId, String dir, String name, boolean complete, int[] accept) {
            events.add("close " + name);
        }

        @Override
        public void notifyFileInfo(String sessionId, String dir, String name, int type, long size, String owner,
                String group, int permissions, long atime, long mtime, long ctime, int flags, int attributes,
                String extras, boolean optype, int[] accept) {
            events.add("entry " + name + " " + type + " " + size);
        }

        @Override
        public void onConnectionClose(String host, int port, String sessionId) {
            events.add("closed " + sessionId);
        }
    };

    SftpServerConfig start(Path root) {
        SftpServerConfig cfg = new SftpServerConfig(listener, null);
        cfg.setRootDirectory(root.toString());
        // A request with a value sets the property. Listening true starts the server and false
        // stops it.
        cfg.getProperty(new PropertyRequest("Listening", "true"));
        return cfg;
    }

    static ClientSession login(SshClient client, SftpServerConfig cfg, String password) throws Exception {
        // A null value reads the property back, here the port the server is listening on.
        int port = Integer.parseInt(cfg.getProperty(new PropertyRequest("LocalPort", null)));
        ClientSession s = client.connect("alice", "localhost", port).verify(10000).getSession();
        s.addPasswordIdentity(password);
        s.auth().verify(10000);
        return s;
    }

    @Test
    void sftpClientListsUploadsAndDownloadsThroughTheServer(@TempDir Path root) throws Exception {
        Files.writeString(root.resolve("keep.txt"), "kept");
        SftpServerConfig cfg = start(root);
        // The server offers up to version 4. The client below asks for 3.
        cfg.getProperty(new PropertyRequest("ProtocolVersion", "4"));
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            // a version 3 client (as OpenSSH's sftp) gets version 3 from a server offering up to 4
            try (ClientSession s = login(client, cfg, "secret");
                    SftpClient sftp = SftpClientFactory.instance().createSftpClient(s, SftpVersionSelector.fixedVersionSelector(3))) {
                assertEquals(3, sftp.getVersion());
                try (OutputStream out = sftp.write("/up.txt")) {
                    out.write("hello sftp".getBytes());
                }
                assertEquals("hello sftp", Files.readString(root.resolve("up.txt")));
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                try (InputStream in = sftp.read("/keep.txt")) {
                    in.transferTo(got);
                }
                assertEquals("kept", got.toString());
                List<String> names = new ArrayList<>();
                sftp.readDir("/").forEach(e -> names.add(e.getFilename()));
                assertTrue(names.containsAll(List.of("keep.txt", "up.txt")), names.toString());
                SftpException denied = assertThrows(SftpException.class, () -> sftp.remove("/keep.txt"));
                // The refusal in notifyName reaches the client as status 3.
                assertEquals(3, denied.getStatus()); // SSH_FX_PERMISSION_DENIED
                assertTrue(Files.exists(root.resolve("keep.txt")));
                sftp.remove("/up.txt");
                assertFalse(Files.exists(root.resolve("up.txt")));
                // The session opened by this client is the only one registered.
                String id = cfg.getSessions().keySet().iterator().next();
                assertEquals("alice", cfg.findSession(id).getUserName());
            }
        } finally {
            cfg.getProperty(new PropertyRequest("Listening", "false"));
        }
        // The root opens with an empty name. keep.txt is listed as type 1 with the 4 bytes of
        // "kept".
        assertTrue(events.containsAll(List.of("connect", "auth alice password", "open up.txt", "write up.txt@0",
                "close up.txt", "open keep.txt", "read keep.txt@0", "opendir ", "entry keep.txt 1 4", "remove keep.txt",
                "remove up.txt")), events.toString());
        // The close callback arrives after the client has gone, so it is polled for up to 5
        // seconds. The first session of a fresh config has id "1".
        long closed = System.currentTimeMillis() + 5000;
        while (!events.contains("closed 1") && System.currentTimeMillis() < closed)
            Thread.sleep(20);
        assertTrue(events.contains("closed 1"), events.toString());
    }

    @Test
    void wrongPasswordIsRefusedByTheListener(@TempDir Path root) throws Exception {
        SftpServerConfig cfg = start(root);
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            // Either the connect or the auth may be what fails, so any exception is accepted.
            assertThrows(Exception.class, () -> login(client, cfg, "wrong").close());
        } finally {
            cfg.getProperty(new PropertyRequest("Listening", "false"));
        }
        assertTrue(events.contains("auth alice password"), events.toString());
    }

    @Test
    void propertiesOfServerAndSession(@TempDir Path root) {
        SftpServerConfig cfg = new SftpServerConfig(listener, null);
        cfg.getProperty(new PropertyRequest("ProtocolVersion", "9"));
        // 9 is out of range and is stored as 6.
        assertEquals("6", cfg.getProperty(new PropertyRequest("ProtocolVersion", null)));
        assertEquals("\r\n", cfg.getProperty(new PropertyRequest("ServerEOL", null)));
        cfg.getProperty(new PropertyRequest("MaxStartups", "3"));
        assertEquals(3, cfg.getMaxStartups());
        assertThrows(DriverException.class, () -> cfg.getProperty(new PropertyRequest("NoSuchThing", null)));
        cfg.getProperty(new PropertyRequest("UnixStyleDateFormat", "true"));
        // reset restores the defaults: version 3, no Unix dates, 10 startups.
        cfg.reset();
        assertEquals("3", cfg.getProperty(new PropertyRequest("ProtocolVersion", null)));
        assertFalse(cfg.isUnixStyleDates());
        assertEquals(10, cfg.getMaxStartups());

        cfg.setRootDirectory(root.resolve("missing").toString());
        DriverException bad = assertThrows(DriverException.class, () -> cfg.getProperty(new PropertyRequest("RootDirCheck", "true")));
        // Turning the check on fails at once with 2001 while the root directory does not exist.
        assertEquals(2001, bad.getErrorCode());
        cfg.getProperty(new PropertyRequest("RootDirectory", root.toString()));
        cfg.setRootDirCheck(true);
        assertTrue(cfg.isRootDirCheck());

        SftpSession s = (SftpSession) cfg.createSession(null, "bob");
        cfg.getSessions().put("7", s);
        // A third argument addresses one session's property instead of the server's.
        cfg.getProperty(new PropertyRequest("RootDirectory", "/srv/bob", "7"));
        assertEquals("/srv/bob", cfg.getProperty(new PropertyRequest("UserRootDirectory", null, "7")));
        // An unknown session id is ignored when setting and reads back as "".
        cfg.getProperty(new PropertyRequest("RootDirectory", "/srv/nobody", "9999"));
        assertEquals("", cfg.getProperty(new PropertyRequest("RootDirectory", null, "9999")));
        assertEquals(root.toString(), cfg.getProperty(new PropertyRequest("RootDirectory", null)));
        assertEquals(60, s.num("Timeout"));
        // restricted to the home directory with neither it nor a root directory set: no file system at all
        s.setRestrictUserToHomeDir(true);
        s.setRootDirectory("");
        assertThrows(IOException.class, () -> s.createFileSystem(null));
        cfg.onSessionStart("7", "carol");
        assertEquals("carol", s.getUserName());
        // Without a session id, UserName reads the server-level value, not carol.
        assertEquals("", cfg.getProperty(new PropertyRequest("UserName", null)));
        cfg.getProperty(new PropertyRequest("PublicKeyAlgorithms", ""));
        assertThrows(DriverException.class, () -> cfg.createSession(null, "bob"));
    }
}
