/*
 * Exposes MD5 hashing as a SQL function through the inherited hash helper.
 */
package DradaTix;

public class Md5Function extends HashFunction implements SqlFunction {


	@Override
	public String evaluate(String value, String[] parms) throws FunctionException {
		return hash(value, parms, "MD5");
	}

}
