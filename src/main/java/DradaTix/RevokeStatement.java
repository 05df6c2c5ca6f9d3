/*
 * A SqlStatement subtype that adds no members of its own.
 */
package DradaTix;

public class RevokeStatement extends SqlStatement {
}
