package DradaTix;

public class RelativePathResolver extends AbstractFunction implements SqlFunction
{
    @Override
    public String evaluate(String parent, String[] param) throws FunctionException
    {

        String childPath;
        String path = parent;

        if (param.length < 1)
        {
            throw new FunctionException(StringUtils.nameOf(this),
                    "You must set one parameter.");
        }

        childPath = param[0];
        // An absolute child path replaces the parent entirely.
        if (childPath.startsWith("/"))
        {
            return childPath;
        }

        // For example, parent "~/a/b/" with child "../c/" gives "~/a/c/". Empty and "." segments
        // are appended unchanged.
        if (path.startsWith("~"))
        {
            // A path starting with '~' is resolved segment by segment,
            // using '/' to separate the sub folders

            // trim the '/' at the end of path
            path = this.trimTrailing(path, '/');

            // split the child path by '/'
            String[] childPaths = childPath.split("/");

            // iterate every sub folder
            for (int i = 0; i < childPaths.length; i++)
            {
                // '..' removes the last folder
                if (childPaths[i].equals(".."))
                {
                    // A ".." with no '/' left would step above the "~" root.
                    if (path.lastIndexOf('/') < 0)
                        throw new FunctionException(StringUtils.nameOf(this), "The path goes above its root.");
                    path =
                            path.substring(0, path.lastIndexOf('/'));
                    continue;
                }

                // otherwise, we will just append it
                path += "/" + childPaths[i];
            }

            // keep the trailing '/' of the child path
            if (childPath.endsWith("/") && !path.endsWith("/"))
                path += "/";
        }
        else
        {
            path = StringUtils.combinePath(path, childPath);
        }

        return path;
    }

    /**
     * Removes every trailing ch, so "~/a//" becomes "~/a".
     */
    private String trimTrailing(String parent, char ch)
    {
        String ret = parent;

        for (int i = parent.length() - 1; i >= 0
                && parent.charAt(i) == ch; i--)
        {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }
}
