/*
 * Marker interface declaring no members; it only gives implementers a common type.
 */
package DradaTix;

public interface Node {
}
