/*
 * Keeps client connections keyed by host name, each pairing a socket address with a user store,
 * and a separate count of failed logins per address string. register fills the first map;
 * getSession, getAddress and getPort read it; recordFailedLogin and getFailedLogins use the
 * second. Both maps are ConcurrentHashMaps, so these calls may come from several threads.
 */
package DradaTix;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The MySQL server's client connections by key, each with its address and accounts, and the failed logins per address. */
class ConnectionRegistry {
    /**
     * Keyed by the host string given to register; registering the same host again replaces the
     * earlier entry.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, Integer> failedLogins = new ConcurrentHashMap<>();

    record Connection(InetSocketAddress address, UserStore users) {
        public UserStore getUserStore() {
            return users;
        }
    }

    public void register(String host, InetSocketAddress address, UserStore users) {
        connections.put(host, new Connection(address, users));
    }

    public Connection getSession(String host) {
        return connections.get(host);
    }

    /**
     * An unregistered host makes getSession return null, so this throws NullPointerException;
     * register the host first.
     */
    public String getAddress(String host) {
        return getSession(host).address().getAddress().getHostAddress();
    }

    public int getPort(String host) {
        return getSession(host).address().getPort();
    }

    public void recordFailedLogin(String address) {
        // The first failure stores 1; each later one adds 1 atomically.
        failedLogins.merge(address, 1, Integer::sum);
    }

    public int getFailedLogins(String address) {
        return failedLogins.getOrDefault(address, 0);
    }
}
