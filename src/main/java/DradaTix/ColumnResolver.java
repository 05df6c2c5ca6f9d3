package DradaTix;

import java.util.List;

/** Finds the column a select expression stands for. */
public abstract class ColumnResolver {
    public abstract ColumnMetadata resolve(InformationSchemaQueryBuilder qualifier, BaseExpression expression) throws Exception;

    /** The reference, of those in scope, whose output columns hold the name; else the first reference. */
    static String resolve(String column, List<String> refs, List<String[]> columns) {
        for (int i = columns.size() - 1; i >= 0; i--)
            for (String c : columns.get(i))
                if (StringUtils.equalsIgnoreCase(c, column))
                    return refs.get(i);
        return refs.get(0);
    }
}
