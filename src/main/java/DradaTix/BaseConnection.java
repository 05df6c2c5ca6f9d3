package DradaTix;

/** A connection's settings, read by name. */
public interface BaseConnection {
    String getProperty(String name);
}
