package DradaTix;

/** The kind of a SQL token. */
public enum TokenType {
    Identifier, Keyword, Number, Text, Open, Close, Symbol, End
}
