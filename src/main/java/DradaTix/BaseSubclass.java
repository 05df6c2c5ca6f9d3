/*
 * Subclasses IifFunction without adding or overriding any member, so it behaves exactly like it.
 */
package DradaTix;

public class BaseSubclass extends IifFunction
{
}
