/*
 * Declares an empty interface with no members for implementers to provide.
 */
package DradaTix;

public interface FilterContext {
}
