/*
 * Anything that can report its value as a java.lang.Number.
 */
package DradaTix;

public interface NumericValue {
    Number getNumber();
}
