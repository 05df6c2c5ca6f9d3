/*
 * Holds one row of foreign-key metadata in final package-visible fields that only the constructor
 * assigns. The class has no methods, so code in the same package reads the fields directly.
 */
package DradaTix;

import java.util.List;

/** A foreign-key column, the key column it refers to, its rules, and extra properties as alternating names and values. */
public class ForeignKey {
    final short sequence;
    final String pkCatalog, pkSchema, pkTable, pkColumn, fkCatalog, fkSchema, fkTable, fkColumn, deleteRule, updateRule;
    final int deferrability;
    /**
     * The constructor stores the caller's list reference rather than a copy, so later changes to
     * that list show through here.
     */
    final List<String> properties;

    public ForeignKey(short sequence, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog, String fkSchema,
            String fkTable, String fkColumn, String deleteRule, String updateRule, int deferrability, List<String> properties) {
        this.sequence = sequence;
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.deleteRule = deleteRule;
        this.updateRule = updateRule;
        this.deferrability = deferrability;
        this.properties = properties;
    }
}
