package DradaTix;

/** Quotes identifiers with a dialect's delimiters, given as a format such as "[%s]". */
public class NameQuoter {
    public static final NameQuoter DEFAULT = new NameQuoter("\"%s\"", "?");

    final String open, close;

    public NameQuoter(String format, String parameterMarker, boolean... options) {
        int i = format.indexOf("%s");
        open = format.substring(0, i);
        close = format.substring(i + 2);
    }

    public String quote(String name) {
        return open + (close.isEmpty() ? name : name.replace(close, close + close)) + close;
    }
}
