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
    BigDecimal[] a = new BigDecimal[args.length];
    for (int i = 0; args!=null && i < args.length; i++) {
      a[i] = DecimalUtils.toBigDecimal(args[i], BigDecimal.ZERO);
    }
    Arrays.sort(a);
    // calculate median
    BigDecimal median;
    if (a.length % 2 == 1) {
      // get middle value
      median = a[(a.length - 1) / 2];
    } else {
      // get average of middle pair values
      int mid = a.length / 2;
      median = a[mid - 1].add(a[mid]);
      median = median.divide(BigDecimal.valueOf(2));
    }
    // return as string
    return DecimalUtils.format(median);
  }
}
