package DradaTix;

/** A session with a destination database. */
public interface DataSession {
}
