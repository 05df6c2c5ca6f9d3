package DradaTix;

/** A field a subquery selects. */
public class SelectField {
    final String name;

    public SelectField(String name) { this.name = name; }
}
