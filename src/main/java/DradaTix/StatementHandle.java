package DradaTix;

/** A statement running on a session. */
public class StatementHandle {
}
