package DradaTix;

import java.util.Properties;

/** A source parser whose data source evaluates functions itself, through one function of its own. */
abstract class RemoteSourceParser implements SourceParser {
    /** The rows of the call, as the source's function evaluates it: function(call, arguments...). */
    static ResultSet2 openCursor(RemoteSourceParser parser, Properties environment, ParserOptions options, FunctionNode node, String function)
            throws Exception {
        ExpressionList<Expression> args = new ExpressionList<>();
        args.add(new ValueNode(ValueType.STRING, node.getName()));
        args.addAll(node.getArguments());
        return parser.createCursor(new FunctionNode(function, args), false);
    }
}
