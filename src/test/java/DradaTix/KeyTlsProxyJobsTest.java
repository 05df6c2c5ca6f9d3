package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyTlsProxyJobsTest {
  @TempDir
  Path dir;

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  Path keytool(String name, String type, String cn) throws Exception {
    Path store = dir.resolve(name);
    run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "k",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "2", "-storetype", type,
        "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret");
    return store;
  }

  static KeyStore load(Path p, String type) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    try (InputStream in = new FileInputStream(p.toFile())) {
      ks.load(in, "secret".toCharArray());
    }
    return ks;
  }

  static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  void tlsFactoryNegotiatesOnlyTheAllowedProtocolAndSuite() throws Exception {
    KeyStore ks = load(keytool("srv.p12", "PKCS12", "localhost"), "PKCS12");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(ks, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    server.setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
    daemon(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          s.getOutputStream().write(7);
          s.getOutputStream().flush();
        }
      } catch (IOException e) {
        // closed
      }
    });
    try {
      String[][] cases = {{null, "3072", "TLSv1.2"}, {"*", "12288", "TLSv1.3"},
          {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "3072", "TLSv1.2"}};
      for (String[] c : cases) {
        TlsSocketFactory f = new TlsSocketFactory(c[0], Integer.parseInt(c[1]), ctx.getSocketFactory());
        try (SSLSocket s = (SSLSocket) f.createSocket("127.0.0.1", server.getLocalPort())) {
          assertEquals(7, s.getInputStream().read());
          assertEquals(c[2], s.getSession().getProtocol());
          if (c[0] != null && !c[0].equals("*"))
            assertEquals(c[0], s.getSession().getCipherSuite());
        }
      }
      assertThrows(DriverException.class, () -> TlsSocketFactory.filterProtocols(12, new String[] {"TLSv1.3"}));
    } finally {
      server.close();
    }

    SslSocketFactoryCache cache = new SslSocketFactoryCache();
    Certificate cert = new Certificate();
    assertFalse(cache.matches(true, cert));
    cache.set(ctx.getSocketFactory(), true, cert);
    assertTrue(cache.matches(true, cert));
    assertFalse(cache.matches(false, cert));
    assertSame(ctx.getSocketFactory().getClass(), cache.getSocketFactory().getClass());
  }

  @Test
  void keyStoreWrapperLoadsPfxJksAndPem() throws Exception {
    List<String> log = new ArrayList<>();
    KeyStoreWrapper w = new KeyStoreWrapper(new KeyStoreListener() {
      public void onLog(int level, String message) { log.add(message); }
      public void onProgress(long count, int total) {}
    });
    Path pfx = keytool("a.p12", "PKCS12", "Store Test");
    byte[] key = load(pfx, "PKCS12").getKey("k", "secret".toCharArray()).getEncoded();
    w.setKeyInfo(2, pfx.toString(), "secret", "store test");
    assertArrayEquals(key, w.getKeyData());
    assertEquals("CN=Store Test", w.getAttribute("Subject"));
    assertEquals("RSA", w.getAttribute("KeyAlgorithm"));
    assertTrue(log.get(0).contains("CN=Store Test"));

    Path jks = keytool("b.jks", "JKS", "Jks Test");
    w.setKeyInfo(4, jks.toString(), "secret", "*");
    assertEquals("CN=Jks Test", w.getAttribute("Issuer"));
    assertArrayEquals(load(jks, "JKS").getKey("k", "secret".toCharArray()).getEncoded(), w.getKeyData());

    Path pem = dir.resolve("a.pem"); // the keytool-made entry as PEM
    Base64.Encoder b64 = Base64.getMimeEncoder(64, new byte[] {'\n'});
    Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(load(pfx, "PKCS12").getCertificate("k").getEncoded())
        + "\n-----END CERTIFICATE-----\n-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(key) + "\n-----END PRIVATE KEY-----\n");
    w.setKeyInfo(6, pem.toString(), "", "");
    assertArrayEquals(key, w.getKeyData());
    w.setKeyInfo(7, Files.readString(pem), "", "Store");
    assertEquals("CN=Store Test", w.getAttribute("Subject"));
    // the key encrypted by openssl pkcs8 -topk8 -v2 aes256 is read with the store password; no key is an error
    Path enc = dir.resolve("enc.pem");
    run("openssl", "pkcs8", "-topk8", "-v2", "aes256", "-in", pem.toString(), "-out", enc.toString(), "-passout", "pass:secret");
    String certOnly = Files.readString(pem).split("-----BEGIN PRIVATE")[0];
    w.setKeyInfo(7, certOnly + Files.readString(enc), "secret", "");
    assertArrayEquals(key, w.getKeyData());
    // and the key of openssl rsa -aes256 -traditional (Proc-Type: 4,ENCRYPTED), which a wrong password does not open
    StringWriter trad = new StringWriter();
    try (JcaPEMWriter out = new JcaPEMWriter(trad)) {
      out.writeObject(new JcaMiscPEMGenerator(load(pfx, "PKCS12").getKey("k", "secret".toCharArray()),
          new JcePEMEncryptorBuilder("AES-256-CBC").build("secret".toCharArray())));
    }
    w.setKeyInfo(7, certOnly + trad, "secret", "");
    assertArrayEquals(key, w.getKeyData());
    w.setKeyInfo(7, certOnly + trad, "wrong", "");
    assertThrows(DriverException.class, w::getKeyData);
    w.setKeyInfo(7, certOnly, "", "");
    assertThrows(DriverException.class, w::getKeyData);
    w.setKeyInfo(3, Base64.getEncoder().encodeToString(Files.readAllBytes(pfx)), "secret", "");
    w.setStoreType("PFXBLOB");
    assertArrayEquals(key, w.getKeyData());

    w.setKeyInfo(2, pfx.toString(), "secret", "nobody");
    assertThrows(DriverRuntimeException.class, () -> w.getAttribute("Subject"));
    w.setKeyInfo(2, pfx.toString(), "wrong", "");
    assertThrows(DriverException.class, w::getKeyData);
    assertThrows(DriverRuntimeException.class, () -> w.setStoreType("FLOPPY"));
    w.setEncodedKey(Base64.getEncoder().encodeToString(new byte[] {1, 2}));
    assertArrayEquals(new byte[] {1, 2}, w.getKeyData());
  }

  static void pipe(InputStream in, OutputStream out) {
    daemon(() -> {
      try {
        in.transferTo(out);
      } catch (IOException e) {
        // closed
      }
    });
  }

  @Test
  void proxyConnectsThroughAConnectTunnel() throws Exception {
    ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    daemon(() -> {
      try {
        while (true) {
          Socket s = echo.accept();
          pipe(s.getInputStream(), s.getOutputStream());
        }
      } catch (IOException e) {
        // closed
      }
    });
    ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    daemon(() -> {
      try {
        while (true) {
          Socket c = proxy.accept();
          String head = "";
          while (!head.endsWith("\r\n\r\n"))
            head += (char) c.getInputStream().read();
          String[] target = head.split(" ")[1].split(":");
          try {
            Socket t = new Socket(target[0], Integer.parseInt(target[1]));
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\n".getBytes());
            pipe(c.getInputStream(), t.getOutputStream());
            pipe(t.getInputStream(), c.getOutputStream());
          } catch (IOException e) {
            c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
            c.close();
          }
        }
      } catch (IOException e) {
        // closed
      }
    });
    List<String> events = new ArrayList<>();
    ProxyWrapper w = new ProxyWrapper(new ProxyListener() {
      public void onLog(int level, String message) { events.add("log " + message); }
      public void onData(byte[] data) {}
      public void onEvent(int event, String message, int code, String line, String headers, String cookies, int len) {
        events.add(code + " " + line + " " + headers);
      }
    });
    assertEquals("0", w.getAttribute("ProxyType"));
    assertEquals("", w.getAttribute("ProxyServer"));

    ProxyEngine engine = new ProxyEngine(w, null);
    engine.setProxyType(1);
    engine.setProxyServer("127.0.0.1:" + proxy.getLocalPort());
    Socket s = engine.connect("127.0.0.1", echo.getLocalPort());
    s.getOutputStream().write("hello".getBytes());
    assertEquals("hello", new String(s.getInputStream().readNBytes(5), StandardCharsets.US_ASCII));
    assertEquals("200 HTTP/1.1 200 Connection established Via: test", events.get(1));
    assertEquals("true", engine.getAttribute("Connected"));
    engine.setActive(false);
    assertEquals("false", engine.getAttribute("Connected"));

    ServerSocket closed = new ServerSocket(0);
    closed.close();
    assertThrows(IOException.class, () -> engine.connect("127.0.0.1", closed.getLocalPort()));
    assertEquals("HTTP/1.1 502 Bad Gateway", engine.getAttribute("StatusLine"));
    echo.close();
    proxy.close();
  }
}
