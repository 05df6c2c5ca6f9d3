/*
 * Declares an empty package-private interface with no methods.
 */
package DradaTix;

interface StreamOwner {
}
