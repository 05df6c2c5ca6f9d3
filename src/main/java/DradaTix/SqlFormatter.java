package DradaTix;

/** Writes a statement of the syntax tree as SQL text. */
public class SqlFormatter extends SqlGenerator {
    {
        quoteNames = true;
    }

    public String format(Object node) {
        return generate(node);
    }
}
