/*
 * Returns the last segment of a path string, or empty for null or blank input, falling back to
 * manual splitting if File rejects the path.
 */
package DradaTix;

import java.io.File;

/**
 * file_name extractor
 *
 */
public class FileNameExtractor extends AbstractFunction implements SqlFunction  {

  @Override
  public String evaluate(String path, String[]args) throws FunctionException {
    try{
      if(StringUtils.isNullOrEmpty(path) || StringUtils.isBlank(path))
        return "";
      return new File(path).getName();
    } catch (Exception e) {
      // format is not valid, try to get the string manually
      int pos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
      String fileName = path;
      if (pos >= 0) {
        fileName = path.substring(pos + 1);
      }

      if (fileName.equals("..") || fileName.equals(".")) {
        return "";
      }

      return fileName;
    }
  }
}
