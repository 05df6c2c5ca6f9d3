/*
 * Returns params[1] (default "true") when the value path lies inside the params[0] path, and
 * params[2] (default "false") otherwise. Both paths are made canonical first. The match is per
 * path component, so "/a/bc" is not under "/a/b". Any failure while resolving paths counts as not
 * inside.
 */
package DradaTix;

import java.io.File;

public class PathPrefixFunction
extends AbstractFunction
implements SqlFunction {

    @Override
    public String evaluate(String value, String[] params) throws FunctionException {
        if (params.length < 1) {
            throw new FunctionException(StringUtils.nameOf(this), "You must set one parameter.");
        }
        File targetFile = new File(value);
        File prefixFile = new File(params[0]);
        boolean isPrefix = false;
        try {
            isPrefix = targetFile.getCanonicalFile().toPath().startsWith(prefixFile.getCanonicalFile().toPath());
        }
        catch (Exception err) {
            isPrefix = false;
        }
        String trueResult = params != null && params.length > 1 ? params[1] : "true";
        String falseResult = "false";
        if (params != null && params.length > 2) {
            falseResult = params[2];
        }
        return isPrefix ? trueResult : falseResult;
    }
}
