package DradaTix;

/** How a SqlGenerator writes a statement. */
public enum SqlOptions {
    DEFAULT
}
