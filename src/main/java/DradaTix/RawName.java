package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** SQL text as written, read as a stream of tokens. */
public class RawName {
    private final String text;
    private List<Token> tokens;
    private int pos;

    public RawName(String text) { this.text = text; }

    public NameInfo getNameInfo() { return new NameInfo(text); }

    public Token peek() {
        List<Token> t = tokens();
        return pos < t.size() ? t.get(pos) : Token.END;
    }

    public Token next() {
        Token t = peek();
        if (t != Token.END)
            pos++;
        return t;
    }

    /** Reads the next token, which must be the given word or symbol. */
    public Token expect(String s) {
        Token t = next();
        if (!t.is(s))
            throw ErrorFactory.create("Expected '" + s + "' but found '" + t.text + "'.");
        return t;
    }

    private List<Token> tokens() {
        if (tokens != null)
            return tokens;
        tokens = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '"' || c == '[' || c == '`' || c == '\'') {
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                for (; j < n; j++) {
                    if (text.charAt(j) == close) {
                        if (j + 1 < n && text.charAt(j + 1) == close && close != ']')
                            j++;
                        else
                            break;
                    }
                    sb.append(text.charAt(j));
                }
                tokens.add(new Token(c == '\'' ? TokenType.Text : TokenType.Identifier, sb.toString(), c != '\''));
                i = Math.min(j + 1, n);
                continue;
            }
            TokenType type;
            if (Character.isLetter(c) || c == '_' || c == '@') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#@".indexOf(text.charAt(j)) >= 0))
                    j++;
                type = TokenType.Identifier;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.'))
                    j++;
                type = TokenType.Number;
            } else
                type = c == '(' ? TokenType.Open : c == ')' ? TokenType.Close : TokenType.Symbol;
            tokens.add(new Token(type, text.substring(i, j), false));
            i = j;
        }
        return tokens;
    }
}
