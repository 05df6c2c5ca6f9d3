package DradaTix;

/** What a primary-key lookup returns and whether it may come from the cache. */
class KeyOptions {
    boolean primaryOnly, cached, includeCatalog, includeSchema, includeTable;
}
