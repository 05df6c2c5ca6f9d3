/*
 * An interface with no members, so implementing it adds only the Marker type.
 */
package DradaTix;

public interface Marker {
}
