package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** The scopes a query sees, innermost first: catalogs (InformationSchemaQueryBuilder) and sessions. */
class SessionInfoChain {
    private final SessionInfoChain parent;
    final List<Object> scopes = new ArrayList<>();

    SessionInfoChain(SessionInfoChain parent) {
        this.parent = parent;
    }

    void add(Object scope) {
        scopes.add(scope);
    }

    /** The first catalog named in this chain or its parents. */
    String getCatalog() {
        for (Object o : scopes)
            if (o instanceof InformationSchemaQueryBuilder && ((InformationSchemaQueryBuilder) o).getCatalog() != null)
                return ((InformationSchemaQueryBuilder) o).getCatalog();
        return parent == null ? null : parent.getCatalog();
    }
}
