package DradaTix;

/** The base of the event listeners of a transfer. */
interface ListenerBase {
}
