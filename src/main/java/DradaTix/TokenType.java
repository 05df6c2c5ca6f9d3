package DradaTix;

/** The kind of a SQL token. */
public enum TokenType {
    Identifier, Number, Text, Open, Close, Symbol, End
}
