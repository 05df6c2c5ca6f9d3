package DradaTix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The clause nodes of a query by kind, and its select expressions. */
public class ValidationContext {
    private final Map<ClauseType, List<Object>> clauses = new EnumMap<>(ClauseType.class);
    private final List<Object> tableRefClauses = new ArrayList<>();
    private final Hashtable<Object, Object> selectExpressions = new Hashtable<>();

    public void addClause(ClauseType type, ScopeNode node) {
        clauses.computeIfAbsent(type, t -> new ArrayList<>()).add(node);
    }

    public List<Object> getClauseNodes(ClauseType type) { return clauses.get(type); }

    /** The clauses in which table references may not use columns. */
    public List<Object> getTableRefClauses() { return tableRefClauses; }

    /** Select list expressions and the columns they give. */
    public Hashtable<Object, Object> getSelectExpressions() { return selectExpressions; }
}
