/*
 * Function that ignores its parameters and returns the data passed through StringUtils.encode.
 */
package DradaTix;

public class EscapeFunction extends AbstractFunction implements SqlFunction {

    @Override
    public String evaluate(String data, String[] params) throws FunctionException{
        return StringUtils.encode(data);
    }
}
