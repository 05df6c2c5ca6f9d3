package DradaTix;

public class RadiansFunction extends FunctionBase implements SqlFunction {

    @Override
    public String evaluate(String[] args) throws FunctionException {

        if (args.length < 1) {
            throw FunctionErrors.create("RADIANS", "You must set one parameter.");
        }

        String number = args[0];
        double[] result = new double[1];
        if (!NumberFunctions.parseDouble(number, result)) {
            NumberFunctions.invalidNumber("RADIANS", number);
        }
        return "" + NumberFunctions.toRadians(result[0]);
    }
}
