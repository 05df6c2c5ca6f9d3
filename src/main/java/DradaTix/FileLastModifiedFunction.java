package DradaTix;

import java.io.File;
import java.util.Date;

public class FileLastModifiedFunction  extends AbstractFunction  implements SqlFunction {


    /**
     * Returns the last modification time of the file at the given path.
     */
    @Override
    public String evaluate(String path, String[] params) throws FunctionException {
        // A null or empty path and a missing file both yield an empty string, not an error.
        if (StringUtils.isNullOrEmpty(path)) return "";
        File file = new File(path);
        if (!file.exists()) return "";
        return new SnowflakeDateTime(new Date(file.lastModified())).format("s");
    }
}
