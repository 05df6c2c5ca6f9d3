/*
 * SQL statement node that adds no fields or methods to SqlStatement.
 */
package DradaTix;

public class SetStatement extends SqlStatement {
}
