/*
 * Answers catalog questions through the JDBC DatabaseMetaData of one connection, together with a
 * set of feature flags. The flags always include SupportMetaQueryFilter, gain
 * SupportsMultipleCatalogs when the driver supports catalogs in data manipulation, and add any
 * options passed in. Key lookups first list the matching tables through tables(), passing schema
 * and table to getTables as name patterns, then query keys one table at a time. Each result set is
 * closed by try-with-resources before the next one opens.
 */
package DradaTix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The catalog of a JDBC data source as the system tables read it: schemas, primary keys, foreign keys. */
class SchemaMetadata {
    private final Connection connection;
    private final EnumSet<Feature> features = EnumSet.of(Feature.SupportMetaQueryFilter);

    /** The source's metadata; options are features the connection turns on (e.g. CustomizedSysSchemas). */
    SchemaMetadata(Connection connection, Feature... options) throws Exception {
        this.connection = connection;
        // The driver is asked once, at construction, and a metadata failure here throws from the
        // constructor.
        if (connection.getMetaData().supportsCatalogsInDataManipulation())
            features.add(Feature.SupportsMultipleCatalogs);
        for (Feature f : options)
            features.add(f);
    }

    boolean supports(Feature f) {
        return features.contains(f);
    }

    /**
     * True when the feature is set or the default is true, so a default can never turn a set
     * feature off.
     */
    boolean isEnabled(Feature f, boolean def) {
        return features.contains(f) || def;
    }

    String getCatalog() throws Exception {
        return connection.getCatalog();
    }

    String getSchema() throws Exception {
        return connection.getSchema();
    }

    SchemaInfo[] getSchemas(String catalog, boolean cached) throws Exception {
        List<SchemaInfo> result = new ArrayList<>();
        // A null schema pattern leaves schemas unfiltered within the catalog; each row keeps the
        // driver's TABLE_CATALOG and TABLE_SCHEM values.
        try (ResultSet rs = connection.getMetaData().getSchemas(catalog, null)) {
            while (rs.next())
                result.add(new SchemaInfo(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM")));
        }
        return result.toArray(new SchemaInfo[0]);
    }

    PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table, KeyOptions options) throws Exception {
        List<PrimaryKeyInfo> result = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        // Each table is queried with the exact catalog, schema and name found by tables(), because
        // getPrimaryKeys takes exact names, not patterns.
        for (String[] t : tables(catalog, schema, table))
            try (ResultSet rs = md.getPrimaryKeys(t[0], t[1], t[2])) {
                while (rs.next())
                    result.add(new PrimaryKeyInfo(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                            rs.getString("COLUMN_NAME"), rs.getString("KEY_SEQ"), rs.getString("PK_NAME"), null));
            }
        return result.toArray(new PrimaryKeyInfo[0]);
    }

    /** The keys of the tables that refer to others (direction 1), or that others refer to. */
    ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction, boolean cached) throws Exception {
        List<ForeignKeyInfo> result = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        for (String[] t : tables(catalog, schema, table))
            try (ResultSet rs = direction == 1 ? md.getImportedKeys(t[0], t[1], t[2]) : md.getExportedKeys(t[0], t[1], t[2])) {
                // Imported and exported key result sets share the same JDBC column names, so one
                // row mapping serves both directions. Direction 1 reads the keys this table
                // imports; any other value, such as 0, reads the keys that other tables hold on
                // it.
                while (rs.next())
                    result.add(new ForeignKeyInfo(rs.getString("FKTABLE_CAT"), rs.getString("FKTABLE_SCHEM"), rs.getString("FKTABLE_NAME"),
                            rs.getString("FKCOLUMN_NAME"), rs.getString("PK_NAME"), rs.getString("FK_NAME"), rs.getString("PKTABLE_CAT"),
                            rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        return result.toArray(new ForeignKeyInfo[0]);
    }

    /**
     * Turns the pattern arguments into concrete catalog, schema and name triples, in the driver's
     * order.
     */
    private List<String[]> tables(String catalog, String schema, String table) throws Exception {
        List<String[]> result = new ArrayList<>();
        // Only the TABLE and BASE TABLE types are listed, so views get no key lookups, and no
        // match gives empty key arrays.
        try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, table, new String[] {"TABLE", "BASE TABLE"})) {
            while (rs.next())
                result.add(new String[] {rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")});
        }
        return result;
    }
}
