/*
 * Splits SQL text into tokens the first time any method needs them, then walks the tokens with a
 * cursor. Each token's start offset is kept in starts at the same index, which lets remaining and
 * advance move between token positions and character offsets in the text. Quoted identifiers,
 * string literals, words, keywords, numbers, parentheses and single-character symbols are told
 * apart, and END stands for any position past the last token.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

/** SQL text as written, read as a stream of tokens. */
public class RawName {
    private final String text;
    private static final java.util.Set<String> KEYWORDS = java.util.Set.of("SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "DISTINCT", "ALL",
            "AND", "OR", "NOT", "NULL", "AS", "ON", "OVER", "WITHIN", "PARTITION");
    private List<Token> tokens;
    /**
     * starts holds, at each index, the offset in text where the token at that index begins,
     * counting its opening quote.
     */
    private final List<Integer> starts = new ArrayList<>();
    private int pos;

    public RawName(String text) { this.text = text; }

    public NameInfo getNameInfo() { return new NameInfo(text); }

    public Token peek() {
        List<Token> t = tokens();
        return pos < t.size() ? t.get(pos) : Token.END;
    }

    public Token next() {
        Token t = peek();
        // At the end, next keeps returning END without moving the cursor.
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

    /** The text from the next token on. */
    public String remaining() {
        tokens();
        // Returns the raw text, quotes and spacing included, from the next token's start; once
        // every token is read the result is empty.
        return pos < starts.size() ? text.substring(starts.get(pos)) : "";
    }

    /** Skips the tokens within the next n characters of the text. */
    public void advance(int n) {
        tokens();
        // For example, with the next token at offset 7 and n of 4, every token starting before
        // offset 11 is skipped.
        int end = (pos < starts.size() ? starts.get(pos) : text.length()) + n;
        while (pos < starts.size() && starts.get(pos) < end)
            pos++;
    }

    /** The next n tokens, not read; END past the end. */
    public Token[] lookAhead(int n) {
        List<Token> t = tokens();
        Token[] out = new Token[n];
        for (int i = 0; i < n; i++)
            out[i] = pos + i < t.size() ? t.get(pos + i) : Token.END;
        return out;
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
            // Double quotes, brackets and backticks give identifiers, and single quotes give text.
            // A doubled closing quote stands for one quote, so 'it''s' reads as it's, while a
            // bracketed name ends at the first ].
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
                starts.add(i);
                tokens.add(new Token(c == '\'' ? TokenType.Text : TokenType.Identifier, sb.toString(), c != '\''));
                // An unclosed quote runs to the end of the text, and the min keeps i from passing
                // it.
                i = Math.min(j + 1, n);
                continue;
            }
            TokenType type;
            if (Character.isLetter(c) || c == '_' || c == '@') {
                // After the first character, a word may hold letters, digits and _ $ # @, so @var
                // or a#b stays one token.
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#@".indexOf(text.charAt(j)) >= 0))
                    j++;
                // The keyword test ignores case; any other word is an identifier.
                type = KEYWORDS.contains(text.substring(i, j).toUpperCase()) ? TokenType.Keyword : TokenType.Identifier;
            } else if (Character.isDigit(c)) {
                // Digits and dots are taken greedily, so 1.2.3 becomes one number token.
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.'))
                    j++;
                type = TokenType.Number;
            } else
                type = c == '(' ? TokenType.Open : c == ')' ? TokenType.Close : TokenType.Symbol;
            starts.add(i);
            tokens.add(new Token(type, text.substring(i, j), false));
            i = j;
        }
        return tokens;
    }
}
