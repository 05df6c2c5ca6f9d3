package DradaTix;

/**
 * A marker interface.
 */
public interface Marker2
{
}
