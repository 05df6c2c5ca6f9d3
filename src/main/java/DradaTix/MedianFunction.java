package DradaTix;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Calculates and returns the median value of a list of numbers.
 */
public class MedianFunction implements SqlFunction {

  @Override
  public String evaluate(String[] args, String[] types) throws FunctionException {
    if (args == null || args.length == 0)
      return "";
    // extract input params as decimals
    BigDecimal[] values = new BigDecimal[args.length];
    for (int i = 0; args!=null && i < args.length; i++) {
      // Values that do not parse count as zero.
      values[i] = DecimalUtils.toBigDecimal(args[i], BigDecimal.ZERO);
    }
    Arrays.sort(values);
    // calculate median
    BigDecimal median;
    if (values.length % 2 == 1) {
      // get middle value
      median = values[(values.length - 1) / 2];
    } else {
      // get average of middle pair values
      int mid = values.length / 2;
      median = values[mid - 1].add(values[mid]);
      // Example: 1, 3, 4, 9 gives (3 + 4) / 2 = 3.5. Halving always has a finite decimal, so this
      // exact divide cannot throw.
      median = median.divide(BigDecimal.valueOf(2));
    }
    // return as string
    return DecimalUtils.format(median);
  }
}
