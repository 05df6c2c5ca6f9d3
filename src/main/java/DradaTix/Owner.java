package DradaTix;

/**
 * Whatever owns a handler, a parser state or a set of options.
 */
public interface Owner {
}
