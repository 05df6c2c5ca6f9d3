/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package DradaTix;

interface CommandNode {
}
