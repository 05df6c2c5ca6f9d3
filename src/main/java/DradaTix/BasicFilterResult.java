/*
 * Holds a filter's outcome as plain mutable state: a status given at construction, plus items,
 * per-clause items and a message that stay null until their setters run. The getters return the
 * stored references as they are, so callers share the same list and table.
 */
package DradaTix;

import java.util.Hashtable;
import java.util.List;

public class BasicFilterResult implements FilterResult {
    private FilterStatus status;
    private List<Object> items;
    private Hashtable<ClauseType, List<Object>> clauseItems;
    private String message;

    public BasicFilterResult(FilterStatus status) { this.status = status; }

    @Override
    public FilterStatus getStatus() { return status; }

    public void setStatus(FilterStatus status) { this.status = status; }

    @Override
    public List<Object> getItems() { return items; }

    public void setItems(List<Object> items) { this.items = items; }

    @Override
    public Hashtable<ClauseType, List<Object>> getClauseItems() { return clauseItems; }

    public void setClauseItems(Hashtable<ClauseType, List<Object>> clauseItems) { this.clauseItems = clauseItems; }

    @Override
    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }
}
