package DradaTix;

/** Features a rewrite target may support. */
public enum Capability {
    Offset
}
