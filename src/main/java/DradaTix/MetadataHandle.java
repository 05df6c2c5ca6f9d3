/*
 * Empty class; instances carry no state or behaviour of their own.
 */
package DradaTix;

public class MetadataHandle {
}
