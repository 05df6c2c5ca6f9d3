/*
 * Marker interface declaring no members; implementers only share the type.
 */
package DradaTix;

public interface LoopDefinition {
}
