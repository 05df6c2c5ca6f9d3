package DradaTix;

/** An access check's answer. */
enum AccessResult {
    YES, NO
}
