package DradaTix;

/** A SAMPLE / TABLESAMPLE clause, kept as its SQL text. */
public class SampleClause {
    final String text;

    /**
     * The text is stored as given, with no parsing or checks.
     */
    public SampleClause(String text) { this.text = text; }
}
