/*
 * Declares an empty class with no fields, state or methods.
 */
package DradaTix;

public class BindContext {
}
