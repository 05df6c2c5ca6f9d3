/*
 * Adds no members to SqlStatement; only its type sets it apart.
 */
package DradaTix;

public class CreateDatabaseStatement extends SqlStatement {
}
