package DradaTix;

/** The kind of schema object a qualified name refers to. */
public enum ObjectKind {
}
