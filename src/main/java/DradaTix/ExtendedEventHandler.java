/*
 * Marker interface that adds no members to EventHandler.
 */
package DradaTix;

public interface ExtendedEventHandler extends EventHandler {
}
