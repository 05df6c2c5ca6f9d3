package DradaTix;

/** The privileges on administration, present in every account. */
final class AdminPrivilegeEntry extends PrivilegeEntry {
    public AdminPrivilegeEntry(String name) {
        super(name);
    }
}
