/*
 * An SqlStatement subclass that adds no members of its own.
 */
package DradaTix;

public class UseStatement extends SqlStatement {
}
