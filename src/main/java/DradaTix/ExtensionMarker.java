package DradaTix;

/**
 * Marker interface.
 */
interface ExtensionMarker extends Extension
{
}
