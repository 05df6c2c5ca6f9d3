package DradaTix;

/** Switches a client connection to TLS when the client asks for it. */
interface TlsUpgrader {
    void startTls() throws Exception;
}
