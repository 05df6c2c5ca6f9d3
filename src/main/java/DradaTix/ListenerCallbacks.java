/*
 * Marker interface with no methods to implement.
 */
package DradaTix;

interface ListenerCallbacks {
}
