/*
 * Converts the first argument from degrees to radians and returns the result as text. An argument
 * that does not parse is passed to DecimalUtils.invalidNumber.
 */
package DradaTix;

public class RadiansFunction extends AbstractFunction implements SqlFunction {

    @Override
    public String evaluate(String[] args) throws FunctionException {

        // Only the first argument is read; any extra arguments are ignored.
        if (args.length < 1) {
            throw FunctionErrors.create("RADIANS", "You must set one parameter.");
        }

        String number = args[0];
        double[] result = new double[1];
        if (!DecimalUtils.parseDouble(number, result)) {
            DecimalUtils.invalidNumber("RADIANS", number);
        }
        return "" + Math.toRadians(result[0]);
    }
}
