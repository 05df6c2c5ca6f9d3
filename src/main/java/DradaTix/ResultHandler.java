/*
 * Declares no methods, so implementers take on no obligations from it.
 */
package DradaTix;

interface ResultHandler {
}
