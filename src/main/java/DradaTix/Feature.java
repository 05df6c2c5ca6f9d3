package DradaTix;

/** Capabilities of a data source and options of a connection. */
enum Feature {
    SupportMetaQueryFilter, SupportsMultipleCatalogs, CustomizedSysSchemas
}
