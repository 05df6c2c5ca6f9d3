/*
 * Marker type for a source of attachment content; it has no members.
 */
package DradaTix;

public interface AttachmentSource {
}
