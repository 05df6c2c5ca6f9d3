package DradaTix;

final class SubqueryDetector {
    private SubqueryDetector() {
    }

    /** Functions the parser uses to hold subqueries. */
    static boolean isSubqueryFunction(String name) {
        return StringUtils.equalsIgnoreCase(name, "SUBQUERY") || StringUtils.equalsIgnoreCase(name, "EXISTS");
    }
}
