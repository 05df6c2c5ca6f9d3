package DradaTix;

/** The privileges an account of some scope holds on a named object. */
final class NamedPrivilegeEntry extends PrivilegeEntry {
    private final String scope;

    public NamedPrivilegeEntry(String scope, String name) {
        super(name);
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
