/*
 * Declares no methods, so an implementer has nothing to provide.
 */
package DradaTix;

public interface ConverterContext {
}
