package DradaTix;

/**
 * Declares no members, so it serves only as a type.
 */
interface ConnectionHandler {
}
