package DradaTix;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A decimal type of a given precision and scale; values are written rounded to the scale. */
public class NumericType extends ValueType {
    private int precision, scale;

    public void setBounds(int precision, int scale) {
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public boolean isNumeric() { return true; }

    @Override
    public String quoteValue(String value) {
        BigDecimal d = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
        if (d.precision() > precision)
            throw new ArithmeticException("The value " + value + " does not fit NUMERIC(" + precision + "," + scale + ").");
        return d.toPlainString();
    }
}
