package DradaTix;

/** The tokens a parser state has read. */
class TokenBuffer {
}
