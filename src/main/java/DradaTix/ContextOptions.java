package DradaTix;

/** Options of a security context; the default context takes none yet. */
class ContextOptions {
}
