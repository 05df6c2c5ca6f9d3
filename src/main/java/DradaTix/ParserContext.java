/*
 * Empty class with no state or behaviour of its own.
 */
package DradaTix;

public class ParserContext {
}
