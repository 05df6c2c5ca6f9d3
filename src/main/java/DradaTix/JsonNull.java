package DradaTix;

/** The JSON null, as a value of a name/value list written by QueryExecutor.toJson. */
public class JsonNull {
}
