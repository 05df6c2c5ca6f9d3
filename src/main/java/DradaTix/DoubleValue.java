/*
 * Stores any Number as a double, so getNumber returns a boxed Double whatever type was passed in.
 */
package DradaTix;

public class DoubleValue implements NumericValue {
    private final double value;

    public DoubleValue(Number value) { this.value = value.doubleValue(); }

    @Override
    public Number getNumber() { return value; }
}
