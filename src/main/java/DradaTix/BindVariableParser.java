/*
 * Scans the SQL once in the constructor, copying it to a new buffer and recording parameter names
 * in order; the getters only read those results. A ? is named by its position among all parameters
 * so far, so "select @a, ? from t where x = '?'" gives the names a and 2 and the SQL "select ?, ?
 * from t where x = '?'".
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the parameters of SQL text (outside quotes and comments): ? (named by its position, 1, 2, ...)
 * and @name; the SQL it gives has each replaced by ?.
 */
class BindVariableParser {
    private final StringBuilder sql = new StringBuilder();
    private final List<String> names = new ArrayList<>();

    BindVariableParser(String text) {
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                while (end < n && text.charAt(end) != c)
                    end++;
                end = Math.min(end + 1, n);
            } else if (text.startsWith("--", i)) {
                end = text.indexOf('\n', i) < 0 ? n : text.indexOf('\n', i);
            } else if (text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2) < 0 ? n : text.indexOf("*/", i + 2) + 2;
            } else if (c == '?' || c == '@' && end < n && Character.isLetter(text.charAt(end))) {
                while (c != '?' && end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
                    end++;
                names.add(c == '?' ? String.valueOf(names.size() + 1) : text.substring(i + 1, end));
                sql.append('?');
                i = end - 1;
                continue;
            }
            sql.append(text, i, end);
            i = end - 1;
        }
    }

    String getSql() {
        return sql.toString();
    }

    int getBindCount() {
        return names.size();
    }

    String getBindName(int i) {
        return names.get(i);
    }
}
