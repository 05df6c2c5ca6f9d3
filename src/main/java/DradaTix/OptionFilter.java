/*
 * Package-private marker interface declaring no members; implementers only share the type.
 */
package DradaTix;

interface OptionFilter {
}
