package DradaTix;

/** The state of a session. */
public class SessionState {
}
