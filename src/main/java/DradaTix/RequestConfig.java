package DradaTix;

import java.util.Hashtable;
import java.util.Properties;

/** The connection properties a request runs with, and the table columns known to it. */
public class RequestConfig extends Properties implements FilterContext {
    private final Hashtable<String, ColumnList> catalog = new Hashtable<>();

    public void putTable(String name, ColumnList columns) {
        catalog.put(name.toLowerCase(), columns);
    }

    /** The columns of each FROM table of the select, by alias (or name), lower case. */
    public Hashtable<String, ColumnList> resolveTables(SelectStatement select) {
        Hashtable<String, ColumnList> result = new Hashtable<>();
        for (InformationSchemaQueryBuilder t : select.getTables())
            for (; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable()) {
                ColumnList cols = t.getName() == null ? null : catalog.get(t.getName().toLowerCase());
                if (cols != null)
                    result.put((t.hasAlias() ? t.getAlias() : t.getName()).toLowerCase(), cols);
            }
        return result;
    }
}
