package DradaTix;

/** The schemas of a schema folder a session reads, by table name, with or without regard to case. */
class SessionSchemaCache implements SchemaCache {
    private final String folder;
    private final boolean caseSensitive;

    SessionSchemaCache(String folder, boolean caseSensitive) {
        this.folder = folder;
        this.caseSensitive = caseSensitive;
    }
}
