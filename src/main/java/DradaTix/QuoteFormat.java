package DradaTix;

/** How identifiers are quoted. */
public enum QuoteFormat {
    DEFAULT("\"%s\"");

    private final String pattern;

    QuoteFormat(String pattern) {
        this.pattern = pattern;
    }

    /** A String.format pattern putting the identifier in quotes. */
    public String getPattern() {
        return pattern;
    }
}
