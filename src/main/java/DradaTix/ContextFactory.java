package DradaTix;

/** Makes the security context of a connection. */
interface ContextFactory {
  SecurityContext createContext(String host, String user, String auth, String password) throws Exception;
}
