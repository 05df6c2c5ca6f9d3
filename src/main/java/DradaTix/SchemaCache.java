package DradaTix;

/** The table schemas an engine has read, kept for its later queries. */
interface SchemaCache {
}
