/*
 * Marker interface that adds no members to ConnectionHandler.
 */
package DradaTix;

public interface DigestConnectionHandler extends ConnectionHandler {
}
