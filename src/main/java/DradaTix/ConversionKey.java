/*
 * Two accessors name the source and target types of a conversion.
 */
package DradaTix;

public interface ConversionKey {
    String getSourceType();

    String getTargetType();
}
