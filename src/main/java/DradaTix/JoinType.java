/*
 * The four join kinds a JoinSource carries: inner, left, right, full.
 */
package DradaTix;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
