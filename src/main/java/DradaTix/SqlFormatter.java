package DradaTix;

/** Writes a statement of the syntax tree as SQL text. */
public class SqlFormatter extends SqlGenerator {
    public String format(Object node) {
        return generate(node);
    }
}
