package DradaTix;

/** A privilege column's value. */
enum PrivilegeFlag {
    YES, NO
}
