/*
 * Works out a SQL type, size and scale for an expression tree. The analyze method returns a lazy
 * Analysis, and resolve picks the type by node kind, recursing into function arguments. Columns
 * come from the TypeContext's table lookup, literals from their text, and functions from a fixed
 * table of names, many of which simply take their first argument's type. Anything unrecognized
 * falls back to VARCHAR of the context's default size.
 */
package DradaTix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/** Works out the type of an expression: literals by their kind, columns from their tables, functions from their name and arguments. */
public class ExpressionTypeHelper {
    public interface Analysis {
        ResolvedType resolve(TypeContext context) throws Exception;
    }

    public Analysis analyze(Expression expr) {
        return context -> resolve(expr, context);
    }

    /**
     * The third argument fills the dimension slot, which callers use for scale; the element size
     * comes from TypeSizeHelper.
     */
    private static ResolvedType of(int type, int size, int dimension) {
        return new ResolvedType(type, size, TypeSizeHelper.getElementSize(type, size), dimension);
    }

    /**
     * Both the size and the dimension come from TypeSizeHelper's defaults for the type.
     */
    private static ResolvedType of(int type) {
        return of(type, TypeSizeHelper.getSize(type), TypeSizeHelper.getDimension(type));
    }

    private ResolvedType resolve(Expression e, TypeContext c) throws Exception {
        if (e instanceof ColumnReference || e instanceof ValueNode && ((ValueNode) e).isIdentifier()) {
            ColumnMetadata col = c.findColumn(((BaseExpression) e).getTable(), e.getName());
            // A column the context cannot find becomes VARCHAR of the default size with scale 0.
            return col == null ? of(Types.VARCHAR, c.getDefaultSize(), 0) : of(col.getType(), col.getLength(), col.getScale());
        }
        if (e instanceof ValueNode && !((ValueNode) e).isParameter() && !((ValueNode) e).isNull()) {
            Literals v = e.getValue();
            if (v.getType() != ValueType.NUMBER)
                return of(Types.VARCHAR, v.getText().length(), 0);
            if (v.getTypeCode() != Types.NUMERIC)
                return of(v.getTypeCode());
            BigDecimal n = new BigDecimal(v.getText());
            // The size is the larger of precision and scale, so 0.001 (precision 1, scale 3) gives
            // NUMERIC(3,3) and 123.45 gives NUMERIC(5,2). A negative scale becomes 0.
            return of(Types.NUMERIC, Math.max(n.precision(), n.scale()), Math.max(n.scale(), 0));
        }
        if (e instanceof StageReferenceNode)
            return of(((StageReferenceNode) e).getLiteral().getTypeCode());
        if (!(e instanceof FunctionNode))
            return of(Types.VARCHAR, c.getDefaultSize(), 0);
        List<Expression> args = ((FunctionNode) e).getArguments();
        // With no arguments, the first argument is taken to be VARCHAR of the default size.
        ResolvedType first = args.isEmpty() ? of(Types.VARCHAR, c.getDefaultSize(), 0) : resolve(args.get(0), c);
        // The type code is round-tripped through JDBCType, and a code that JDBCType does not
        // define makes valueOf throw IllegalArgumentException.
        int firstType = java.sql.JDBCType.valueOf(first.type).getVendorTypeNumber();
        switch (e.getName().toUpperCase()) {
        case "COUNT": case "LENGTH": case "LEN": case "CHAR_LENGTH": case "CHARACTER_LENGTH": case "OCTET_LENGTH": case "POSITION": case "CHARINDEX":
            return of(Types.BIGINT);
        case "SUM":
            return of(Types.NUMERIC, 38, first.dimension);
        case "AVG":
            // Adds six digits of scale, capped at 37; a first argument with scale 2 gives
            // NUMERIC(38,8).
            return of(Types.NUMERIC, 38, Math.min(first.dimension + 6, 37));
        case "MIN": case "MAX": case "ANY_VALUE": case "ABS": case "ROUND": case "FLOOR": case "CEIL": case "CEILING": case "TRUNC":
        case "COALESCE": case "NVL": case "IFNULL": case "ISNULL": case "NULLIF":
            return first;
        case "UPPER": case "LOWER": case "TRIM": case "LTRIM": case "RTRIM": case "INITCAP": case "REVERSE": case "SUBSTR": case "SUBSTRING":
        case "LEFT": case "RIGHT": case "REPLACE": case "LPAD": case "RPAD":
            // The argument's size is kept only when it is VARCHAR; any other type gets the default
            // size.
            return of(Types.VARCHAR, firstType == Types.VARCHAR ? first.size : c.getDefaultSize(), 0);
        case "CONCAT":
            int size = 0;
            // Sizes add up over all arguments, each resolved again, so VARCHAR(10) and VARCHAR(3)
            // give VARCHAR(13), and no arguments give size 0.
            for (Expression a : args)
                size += resolve(a, c).size;
            return of(Types.VARCHAR, size, 0);
        case "CURRENT_DATE": case "TO_DATE": case "DATE":
            return of(Types.DATE);
        case "CURRENT_TIME": case "TO_TIME":
            return of(Types.TIME);
        case "CURRENT_TIMESTAMP": case "GETDATE": case "SYSDATE": case "NOW": case "TO_TIMESTAMP":
            return of(Types.TIMESTAMP);
        case "SQRT": case "EXP": case "LN": case "LOG": case "POWER": case "SIN": case "COS": case "TAN": case "RANDOM":
            return of(Types.DOUBLE);
        default:
            return of(Types.VARCHAR, c.getDefaultSize(), 0);
        }
    }
}
