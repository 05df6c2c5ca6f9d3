/*
 * Removes every run of whitespace from the input string and returns the rest.
 */
package DradaTix;

public class WhitespaceRemover extends AbstractFunction implements SqlFunction{

	@Override
	public String evaluate(String s, String[] params) throws FunctionException {
		String whitespaceChars= "\\s+" ;
		return s.replaceAll( whitespaceChars, "" );
	}
	
	
}
