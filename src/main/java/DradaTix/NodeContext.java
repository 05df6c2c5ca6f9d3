/*
 * Empty class with no fields or methods of its own.
 */
package DradaTix;

public class NodeContext {
}
