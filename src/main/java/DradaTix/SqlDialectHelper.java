/*
 * Static helpers that dialects call to read a column definition's type from tokens and to write
 * types and function calls back as text. parseColumn reads the column name and then hands the rest
 * to parseDataType, which reads a possibly multi-word type name and a parenthesized parameter
 * list.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** Parsing and formatting shared by the dialects: identifiers, data types, columns, function calls. */
final class SqlDialectHelper {
    private SqlDialectHelper() {
    }

    static String identifierName(Token t, SqlDialect dialect) throws Exception {
        return dialect.formatIdentifierName(t);
    }

    /** A type name (the longest of the known multi-word names that matches) and its parameters. */
    static DataTypeSpec parseDataType(RawName rawname, String[] typeNames) {
        String name = rawname.next().text;
        // Greedily adds the next token while some known name equals, or begins with, the
        // upper-cased candidate plus a space. For example, with {"DOUBLE PRECISION"} and the
        // tokens DOUBLE PRECISION(10), the name becomes "DOUBLE PRECISION" and then stops at "(".
        // The known names must be upper case. The name keeps its tokens' own case, and a null list
        // reads a single token.
        for (boolean more = true; more && typeNames != null;) {
            String candidate = (name + " " + rawname.peek().text).toUpperCase();
            more = false;
            for (String n : typeNames)
                if (n.equals(candidate) || n.startsWith(candidate + " ")) {
                    more = true;
                    name += " " + rawname.next().text;
                    break;
                }
        }
        List<String> params = new ArrayList<>();
        if (rawname.peek().is("(")) {
            rawname.next();
            String p = "";
            // Splits at commas and joins the tokens of one parameter with single spaces, stopping
            // at ")" or at the end of input: "(10, 2)" gives ["10", "2"], while "()" gives one
            // empty parameter.
            for (Token t = rawname.next(); !t.is(")") && t.type != TokenType.End; t = rawname.next())
                if (t.is(",")) {
                    params.add(p);
                    p = "";
                } else
                    p += (p.isEmpty() ? "" : " ") + t.text;
            params.add(p);
        }
        return new DataTypeSpec(name, params.toArray(new String[0]));
    }

    static ColumnDefinition parseColumn(RawName rawname, String[] typeNames, SqlDialect dialect) throws Exception {
        ColumnDefinition col = new ColumnDefinition();
        col.name = identifierName(rawname.next(), dialect);
        DataTypeSpec p = parseDataType(rawname, typeNames);
        col.type = p.getName();
        // Only the first two parameters are used, as size and scale; an empty size from "()" is
        // later written as no size at all.
        if (p.getParameters().length >= 1)
            col.size = p.getParameters()[0];
        if (p.getParameters().length >= 2)
            col.scale = p.getParameters()[1];
        return col;
    }

    static String formatDataType(String type, String size, String scale) {
        if (StringUtils.isNullOrEmpty(size))
            return type;
        // The scale is written only with a size and has no space after the comma: ("DECIMAL",
        // "10", "2") gives "DECIMAL(10,2)".
        return type + "(" + size + (StringUtils.isNullOrEmpty(scale) ? "" : "," + scale) + ")";
    }

    static String formatFunctionCall(FunctionNode f, SqlDialect dialect) throws Exception {
        List<String> args = new ArrayList<>();
        for (Expression e : f.getArguments())
            args.add(dialect.formatFunction(e));
        // The function name is written as given; only the arguments go through the dialect.
        return f.getName() + "(" + String.join(", ", args) + ")";
    }
}
