/*
 * Opens TCP sockets to a host, either directly when the proxy type is 0 or, for any other type,
 * through a CONNECT tunnel requested from the HTTP proxy at proxyServer. The engine holds one
 * socket at a time: connect closes the previous one through setActive(false) before opening the
 * next. After a tunnel request, the proxy's status line is kept for getAttribute and passed with
 * the headers to the listener's onEvent. Only a 2xx code keeps the socket.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Opens connections directly (type 0) or through an HTTP proxy's CONNECT tunnel (type 1) named by
 * "host:port"; the proxy's answer goes to the listener as an event, and setActive(false) closes the connection.
 */
class ProxyEngine {
  boolean initializing;
  private final ProxyListener events;
  private int proxyType;
  private String proxyServer = "", statusLine = "";
  private Socket socket;

  ProxyEngine(ProxyListener events, Object owner) {
    this.events = events;
  }

  void setActive(boolean active) {
    // Only switching off does anything; setActive(true) leaves the state unchanged. A failure to
    // close is logged at level 1 rather than thrown.
    if (!active && socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        events.onLog(1, e.toString());
      }
      socket = null;
    }
  }

  void setProxyType(int proxyType) {
    this.proxyType = proxyType;
  }

  void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }

  /** ProxyType, ProxyServer, Connected or StatusLine (the proxy's last answer). */
  String getAttribute(String name) {
    switch (name.toLowerCase()) {
      case "proxytype": return String.valueOf(proxyType);
      case "proxyserver": return proxyServer;
      case "connected": return String.valueOf(socket != null && !socket.isClosed());
      case "statusline": return statusLine;
      default: throw new DriverException(281, "Unknown attribute: " + name);
    }
  }

  Socket connect(String host, int port) throws IOException {
    setActive(false);
    if (proxyType == 0) {
      events.onLog(2, "Connecting to " + host + ":" + port);
      return socket = new Socket(host, port);
    }
    // The port is whatever follows the last colon, so "host:8080" gives host "host" and port 8080.
    int colon = proxyServer.lastIndexOf(':');
    Socket s = new Socket(proxyServer.substring(0, colon), Integer.parseInt(proxyServer.substring(colon + 1)));
    events.onLog(2, "Connecting to " + host + ":" + port + " through " + proxyServer);
    String target = host + ":" + port;
    s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    // The response head is read up to the blank line and no further, so tunnel data that follows
    // it is not consumed.
    String head = readHead(s.getInputStream());
    int end = head.indexOf("\r\n");
    statusLine = end < 0 ? head : head.substring(0, end);
    String[] parts = statusLine.split(" ", 3);
    // The code is the second space-separated field: "HTTP/1.1 200 Connection established" gives
    // 200. A missing or non-numeric field gives 0, which counts as a refusal.
    int code = parts.length > 1 ? StringUtils.toInt(parts[1], 0) : 0;
    // Event 1 carries the status line and the header lines after it. It fires before the code is
    // checked, so refusals are reported as well.
    events.onEvent(1, "CONNECT " + target, code, statusLine, end < 0 ? "" : head.substring(end + 2), "", 0);
    if (code / 100 != 2) {
      s.close();
      throw new IOException("The proxy refused the tunnel: " + statusLine);
    }
    return socket = s;
  }

  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // Bytes are decoded as ISO-8859-1 so that each byte maps to exactly one char while the loop
    // looks for the blank line.
    for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0;)
      head.write(b);
    // trim drops the blank line's trailing CR LF pairs.
    return head.toString(StandardCharsets.ISO_8859_1).trim();
  }
}
