package DradaTix;

/** A script that can be loaded into a parser. */
public abstract class ScriptSource implements Cloneable {
    private final String id;
    private final String text;
    private int line;

    protected ScriptSource(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() { return id; }

    public void setLine(int line) { this.line = line; }

    public void prepare(ScriptParser parser) {
    }

    /** Hands the script text to the parser. */
    public boolean load(ScriptParser parser) throws Exception {
        if (text == null)
            return false;
        parser.parse(id, text);
        return true;
    }

    public ScriptSource resolve() { return this; }
}
