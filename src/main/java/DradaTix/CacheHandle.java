/*
 * Declares no members; an instance carries no state of its own.
 */
package DradaTix;

public class CacheHandle {
}
