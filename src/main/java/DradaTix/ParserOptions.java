package DradaTix;

/** How a source parser reads the statements it is given (none of its own yet: the source's defaults). */
class ParserOptions {
}
