/*
 * A SQL statement type that adds nothing of its own to SqlStatement.
 */
package DradaTix;

public class DescribeStatement extends SqlStatement {
}
