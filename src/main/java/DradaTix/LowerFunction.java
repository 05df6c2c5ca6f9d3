package DradaTix;

public class LowerFunction extends AbstractFunction 
implements SqlFunction
{

  public LowerFunction()
  {
  }

  @Override
  public String evaluate(String[] parameters) throws FunctionException{
    // Exactly one argument is required, and null yields null. Lowercasing uses the default locale.
    if (parameters.length != 1)
      throw FunctionErrors.create("lower", "You must set one parameter.");
    if (parameters[0] == null)
        return null;
    return parameters[0].toLowerCase();
  }
}
