package DradaTix;

public class EscapeFunction extends AbstractFunction implements SqlFunction {

    @Override
    public String evaluate(String data, String[] types) throws FunctionException{
        return StringUtils.encode(data);
    }
}
