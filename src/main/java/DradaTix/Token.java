package DradaTix;

/** A token of SQL text: its kind, its text (without quotes) and whether it was quoted. */
public class Token {
    public static final Token LEFT_PAREN = new Token(TokenType.Open, "(", false), RIGHT_PAREN = new Token(TokenType.Close, ")", false);
    static final Token END = new Token(TokenType.End, "", false);

    public final TokenType type;
    public final String text;
    public final boolean quoted;

    public Token(TokenType type, String text, boolean quoted) {
        this.type = type;
        this.text = text;
        this.quoted = quoted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Token && ((Token) o).type == type && ((Token) o).text.equals(text) && ((Token) o).quoted == quoted;
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /** Whether this unquoted token is the given word or symbol, ignoring case. */
    public boolean is(String s) {
        return !quoted && type != TokenType.Text && text.equalsIgnoreCase(s);
    }
}
