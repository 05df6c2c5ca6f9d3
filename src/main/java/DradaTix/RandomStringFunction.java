/*
 * Returns an encoded random string whose length is the first parameter; 100 is used when it is
 * missing and is passed as the parse fallback.
 */
package DradaTix;

public class RandomStringFunction extends AbstractFunction implements SqlFunction
{
	@Override
	public String evaluate(String value, String[] paramList)
		throws FunctionException
	{
		int len = 100;
		if(paramList != null && paramList.length > 0)
		{
			len = StringUtils.toInt(paramList[0], 100);
		}
		return StringUtils.encode(StringUtils.createRandom(len));
	}
}
