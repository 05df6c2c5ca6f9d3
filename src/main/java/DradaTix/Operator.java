/*
 * Comparison operators paired with their SQL spelling in sql, for example NOT_EQUAL as "<>" and
 * DISTINCT_FROM as "IS DISTINCT FROM".
 */
package DradaTix;

/** Comparison operators. */
public enum Operator {
    EQUAL("="), NOT_EQUAL("<>"), IS("IS"), IS_NOT("IS NOT"), DISTINCT_FROM("IS DISTINCT FROM"),
    NOT_DISTINCT_FROM("IS NOT DISTINCT FROM"), IN("IN"), NOT_IN("NOT IN"), BIGGER(">"), SMALLER("<"),
    BIGGER_EQUAL(">="), SMALLER_EQUAL("<="), LIKE("LIKE"), CONTAINS("CONTAINS");

    final String sql;

    Operator(String sql) { this.sql = sql; }
}
