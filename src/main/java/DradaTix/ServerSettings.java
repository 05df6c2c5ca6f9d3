package DradaTix;

/** Login settings of the MySQL server: the accounts, an optional outside authenticator and the context it gave. */
class ServerSettings {
    /** How account passwords are kept: 0 in clear, 1 as the native hash (see PasswordVerifier). */
    static int authMode = 0;

    ServerAuthenticator authenticator;
    SecurityContext securityContext;
    /**
     * Looked up by name at login; passwords are kept as authMode says.
     */
    UserStore userStore;
}
