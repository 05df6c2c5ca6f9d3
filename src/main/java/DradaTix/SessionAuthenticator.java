package DradaTix;

/** Logs in to the service and keeps the session alive. */
public interface SessionAuthenticator {
    SessionState openSession() throws Exception;

    void renewSession(SessionState session) throws Exception;
}
