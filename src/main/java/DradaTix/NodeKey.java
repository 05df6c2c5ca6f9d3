package DradaTix;

/** Identity of a statement node, stable across clones. */
public final class NodeKey {
}
