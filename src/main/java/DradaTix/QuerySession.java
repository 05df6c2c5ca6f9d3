package DradaTix;

/** The session a query engine runs in: its settings. */
interface QuerySession {
    String getProperty(String name);
}
