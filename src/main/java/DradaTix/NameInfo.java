/*
 * Strips a name's first and last characters when it starts with a double quote or bracket;
 * matching ignores case.
 */
package DradaTix;

/** A name without its quotes. */
public class NameInfo {
    private final String name;

    public NameInfo(String text) {
        this.name = text.length() > 1 && (text.charAt(0) == '"' || text.charAt(0) == '[') ? text.substring(1, text.length() - 1) : text;
    }

    public boolean matches(String candidate) { return StringUtils.equalsIgnoreCase(name, candidate); }
}
