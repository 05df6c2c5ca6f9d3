/*
 * Constant strings for the CROSS APPLY rewrite: a failure message and a function name.
 */
package DradaTix;

final class RewriteMessages {
    static final String SQL_GENERATION_FAILED = "Could not generate the SQL of the CROSS APPLY clause.";
    static final String CROSS_APPLY_FUNCTION = "CROSSAPPLY";

    private RewriteMessages() {
    }
}
