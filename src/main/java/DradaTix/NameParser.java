package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Reads names from SQL text. */
public final class NameParser {
    private NameParser() {
    }

    /** A dotted name [[catalog.]schema.]name, each part spelled as the dialect (if any) spells identifiers. */
    public static InformationSchemaQueryBuilder parse(RawName rawname, SqlDialect dialect) throws Exception {
        List<String> parts = new ArrayList<>();
        for (;; rawname.next()) {
            Token t = rawname.next();
            parts.add(dialect == null ? t.text : SqlDialectHelper.identifierName(t, dialect));
            if (!rawname.peek().is("."))
                break;
        }
        int n = parts.size();
        return InformationSchemaQueryBuilder.create(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1)).build();
    }
}
