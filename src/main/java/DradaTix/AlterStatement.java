/*
 * A SqlStatement type for ALTER; it adds no members.
 */
package DradaTix;

public class AlterStatement extends SqlStatement {
}
