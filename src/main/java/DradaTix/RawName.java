package DradaTix;

/** A name as written in the SQL text. */
public class RawName {
    private final String text;

    public RawName(String text) { this.text = text; }

    public NameInfo getNameInfo() { return new NameInfo(text); }
}
