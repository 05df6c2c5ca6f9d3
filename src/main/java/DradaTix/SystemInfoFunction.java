/*
 * Returns a Java system property chosen by a case-insensitive keyword in the first argument:
 * version, osversion, osname, username or majorversion. A missing, empty or unrecognised argument
 * yields the text "java", and a property that is not set yields null.
 */
package DradaTix;

import java.util.Properties;

public class SystemInfoFunction extends AbstractFunction
    implements SqlFunction
{

    public SystemInfoFunction()
    {
    }

    @Override
    public String evaluate(String input, String args[])
        throws FunctionException
    {
        String value = "";
        if(args.length < 1)
            return "java";
        String arg = args[0];
        if(StringUtils.isNullOrEmpty(arg))
            return "java";
        Properties prop = System.getProperties();
        arg = arg.toLowerCase();
        if(arg.equals("version"))
            value = prop.getProperty("java.version");
        else
        if(arg.equals("osversion"))
            value = prop.getProperty("os.version");
        else
        if(arg.equals("osname"))
            value = prop.getProperty("os.name");
        else
        if(arg.equals("username"))
            value = prop.getProperty("user.name");
        else
        if(arg.equals("majorversion"))
            value = prop.getProperty("java.specification.version");
        else
            value = "java";
        return value;
    }
}
