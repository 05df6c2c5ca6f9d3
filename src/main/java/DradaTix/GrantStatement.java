/*
 * Declares a SqlStatement subtype that adds no members of its own.
 */
package DradaTix;

public class GrantStatement extends SqlStatement {
}
