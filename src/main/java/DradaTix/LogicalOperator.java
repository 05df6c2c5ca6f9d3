/*
 * The two connectives a LogicalNode can join its operands with.
 */
package DradaTix;

public enum LogicalOperator {
    And, Or
}
