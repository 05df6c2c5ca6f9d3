package DradaTix;

final class Identifiers {
    private Identifiers() {
    }

    /** The name without the quoter's delimiters, so that quoting it again does not double them. */
    static String normalize(String name, NameQuoter quoter) {
        if (name != null && !quoter.open.isEmpty() && name.length() >= quoter.open.length() + quoter.close.length()
                && name.startsWith(quoter.open) && name.endsWith(quoter.close))
            return name.substring(quoter.open.length(), name.length() - quoter.close.length()).replace(quoter.close + quoter.close, quoter.close);
        return name;
    }
}
