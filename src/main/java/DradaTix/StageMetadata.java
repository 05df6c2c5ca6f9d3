/*
 * Holds a stage's file format settings, built either from stage description rows or from defaults.
 * parse reads name and value rows, turning delimiters through unescape and temporal formats
 * through convertFormat; when a FORMAT_NAME row names a file format, those settings are replaced
 * by the ones describe fetches with a DESC FILE FORMAT query, keeping only the region and URL from
 * the stage rows. convertFormat applies the TemporalConverter pattern table and expands FF
 * fractional-second markers into S letters. unescape decodes backslash escapes in delimiters and
 * null markers.
 */
package DradaTix;

import java.sql.Types;

/**
 * File format settings of a stage.
 */
class StageMetadata
{
    /**
     * Taken from parse's region argument and restored after a named file format is described, so
     * it survives either path.
     */
    public String region;
    public StageMetadata()
    {
    }

    /**
     * Reads the file format settings from a result set.
     */
    public static StageMetadata parse(ResultSet2 resultSet, String region, RequestConfig session, SessionState sessionContext)
        throws Exception
    {
        StageMetadata info = null;
        String formatName = null;

        info = new StageMetadata();
        info.region = region;
        while (resultSet.next()) 
        {
            // Each row carries the property name in column 1 and its value in column 3; rows with
            // unknown names are ignored.
            String parentPropertyName = (String)resultSet.getValue(1, Types.VARCHAR);
            String parentProperty = (String)resultSet.getValue(3, Types.VARCHAR);
            if(StringUtils.equalsIgnoreCase(parentPropertyName, "FORMAT_NAME"))
            {                
                // An empty FORMAT_NAME value is ignored, so the stage's own rows stay in use.
                if(!StringUtils.isNullOrEmpty(parentProperty))
                {
                    formatName = parentProperty;
                }
            } 
            else 
            {
                if(StringUtils.equalsIgnoreCase(parentPropertyName,"TYPE"))
                {
                    info.type = parentProperty;
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "RECORD_DELIMITER"))
                {
                    // Delimiters arrive in escaped form, so unescape turns text such as
                    // backslash-n into the real character before use.
                    info.recordDelimiter = unescape(parentProperty);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName,"FIELD_DELIMITER"))
                {
                    info.fieldDelimiter = unescape(parentProperty);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "DATE_FORMAT"))
                {
                    // AUTO is first replaced by a fixed source pattern and then converted like an
                    // explicit value, so all three temporal fields pass through convertFormat.
                    if(StringUtils.equalsIgnoreCase(parentProperty, "AUTO"))
                        parentProperty = "YYYY-MM-DD";
                    info.dateFormat = convertFormat(parentProperty);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "TIME_FORMAT"))
                {
                    if(StringUtils.equalsIgnoreCase(parentProperty, "AUTO"))
                        parentProperty = "HH24:MI:SS";
                    info.timeFormat = convertFormat(parentProperty);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "TIMESTAMP_FORMAT"))
                {
                    if(StringUtils.equalsIgnoreCase(parentProperty, "AUTO"))
                        parentProperty = "YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM";
                    // The AUTO timestamp ends in FF3, which the FF step of convertFormat expands
                    // into three S letters when the pattern table leaves it intact.
                    info.timestampFormat = convertFormat(parentProperty);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "BINARY_FORMAT"))
                {
                    info.binaryFormat = parentProperty;
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "ENCODING"))
                {
                    info.encoding = parentProperty;
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "PURGE"))
                {
                    // Values that do not parse as a boolean give false.
                    info.purge = StringUtils.toBoolean(parentProperty, false);
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "NULL_IF"))
                {
                    // Requires a non-empty value, since charAt(0) is read first. Only the first
                    // entry of a bracketed list is kept, after unescaping; an unbracketed value or
                    // an empty list gives the two characters backslash and N. Example: [a,b] gives
                    // a.
                    if(parentProperty.charAt(0) == '[' && parentProperty.charAt(parentProperty.length() - 1) == ']')
                    {
                        String nulls[] = StringUtils.split(parentProperty.substring(1, parentProperty.length() - 1), true, ",");
                        if(nulls != null && nulls.length > 0)
                        {
                            info.nullIf = unescape(nulls[0]);
                        } else
                        {
                            info.nullIf = "\\N";
                        }
                    } else
                    {
                        info.nullIf = "\\N";
                    }
                } 
                else if(StringUtils.equalsIgnoreCase(parentPropertyName, "URL"))
                {
                  // The value is parsed as JSON and only its first array element is kept; without
                  // one, url stays null.
                  JsonPathReader reader = new JsonPathReader();
                  reader.setOption("StringProcessingOptions=3");
                  reader.setInput(parentProperty);
                  reader.setValidate(true);
                  reader.parse();
                  if (reader.hasPath("$.[0]"))
                  {
                      reader.setPath("$.[0]");
                      info.url = reader.getText();
                  }
                }
            }
        }

        // A named format replaces every setting read above; only region and the URL from the stage
        // rows are copied onto the described settings.
        if(!StringUtils.isNullOrEmpty(formatName))
        {
            StageMetadata stage = info;
            info = describe(formatName, session, sessionContext);
            info.region = region;
            info.url = stage.url;
        }
        return info;
    }

    /**
     * Default file format settings.
     */
    public static StageMetadata defaults(RequestConfig session)
    {
        // Default formats are written directly as Java date patterns, so unlike parse they skip
        // convertFormat.
        StageMetadata info = new StageMetadata();
        info.type = "CSV";
        info.recordDelimiter = "\n";
        info.fieldDelimiter = ",";
        info.dateFormat = "yyyy-MM-dd";
        info.timeFormat = "HH:mm:ss";
        info.timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS XXX";
        info.binaryFormat = "HEX";
        info.encoding = "UTF8";
        info.purge = true;
        // A DefaultNullIf session property, when set, replaces the built-in null marker.
        String nullif = session.getProperty("DefaultNullIf");
        if(nullif == null)
            nullif = "!@#NIL#@!";
        info.nullIf = nullif;
        return info;
    }

    /**
     * Applies every entry of TemporalConverter.formatPatterns in order, each to the output of the
     * previous one, then expands the FF fractional-second marker into S letters.
     */
    public static String convertFormat(String source) 
        throws Exception
    {
        String format = source;
        for(int i = 0; i < TemporalConverter.formatPatterns.length; i++)        
            format = StringUtils.replace(format, TemporalConverter.formatPatterns[i].pattern, TemporalConverter.formatPatterns[i].getJavaPattern());

        int count = -1;
        // Only an FF after the first character is expanded; one at index 0 is left as is.
        int pos = format.indexOf("FF");
        if(pos > 0)
        {
            // A bare FF gets the digit 9, so it becomes nine S letters. Example after the table
            // step: HH:mm:ss.FF becomes HH:mm:ss.FF9 and then HH:mm:ss.SSSSSSSSS, while
            // HH:mm:ss.FF3 becomes HH:mm:ss.SSS.
            if(pos + 2 == format.length() || !Character.isDigit(format.charAt(pos + 2)))
                format = format.substring(0, pos + 2) + "9" + format.substring(pos + 2);
            char second = format.charAt(pos + 2);
            // Subtracting 48, the code of '0', turns the digit character into its value, such as
            // '3' into 3.
            if(Character.isDigit(second))
                count = second - 48;
            StringBuilder buf = new StringBuilder();
            for(int sTimes = 0; sTimes < count; sTimes++)
                buf.append("S");

            format = StringUtils.replace(format, "FF" + second, buf.toString());
        }
        return format;
    }

    /**
     * Runs DESC FILE FORMAT for the name after normalizing it and removing double quotes, then
     * maps rows as parse does but with the name in column 0 and the value in column 2, no AUTO
     * substitution and no FORMAT_NAME handling; region is left for the caller to set.
     */
    private static StageMetadata describe(String fileFormatName, RequestConfig session, SessionState sessionContext)
        throws Exception
    {
        fileFormatName = StringUtils.normalize(fileFormatName, false);
        fileFormatName = StringUtils.replace(fileFormatName, "\"", "");
        StringBuilder buf = new StringBuilder();
        buf.append("DESC FILE FORMAT ").append(fileFormatName);
        StageMetadata info = new StageMetadata();
        for(ResultSet2 describe = QueryExecutor.executeSimpleQuery(buf.toString(), session, sessionContext); describe.next();)
        {
            String propName = (String)describe.getValue(0, Types.VARCHAR);
            String propValue = (String)describe.getValue(2, Types.VARCHAR);
            if(StringUtils.equalsIgnoreCase(propName,"TYPE"))
            {
                info.type = propValue;
            } else
            if(StringUtils.equalsIgnoreCase(propName, "RECORD_DELIMITER"))
            {
                info.recordDelimiter = unescape(propValue);
            } else
            if(StringUtils.equalsIgnoreCase(propName,"FIELD_DELIMITER"))
            {
                info.fieldDelimiter = unescape(propValue);
            } else
            if(StringUtils.equalsIgnoreCase(propName, "DATE_FORMAT"))
                info.dateFormat = convertFormat(propValue);
            else            
            if(StringUtils.equalsIgnoreCase(propName, "TIME_FORMAT"))
                info.timeFormat = convertFormat(propValue);
            else            
            if(StringUtils.equalsIgnoreCase(propName, "TIMESTAMP_FORMAT"))
                info.timestampFormat = convertFormat(propValue);
            else            
            if(StringUtils.equalsIgnoreCase(propName, "BINARY_FORMAT"))
            {
                info.binaryFormat = propValue;
            } else
            if(StringUtils.equalsIgnoreCase(propName, "ENCODING"))
            {
                info.encoding = propValue;
            } else
            if(StringUtils.equalsIgnoreCase(propName, "PURGE"))
            {
                info.purge = StringUtils.toBoolean(propValue, false);
            } else
            if(StringUtils.equalsIgnoreCase(propName, "NULL_IF"))
            {
                if(propValue.charAt(0) == '[' && propValue.charAt(propValue.length() - 1) == ']')
                {
                    String nulls[] = StringUtils.split(propValue.substring(1, propValue.length() - 1), true, ",");
                    if(nulls != null && nulls.length > 0)
                    {
                        info.nullIf = unescape(nulls[0]);
                    } else
                    {
                        info.nullIf = "\\N";
                    }
                } else
                {
                    info.nullIf = "\\N";
                }
            }
            else if(StringUtils.equalsIgnoreCase(propName, "URL"))
            {
              JsonPathReader reader = new JsonPathReader();
              reader.setOption("StringProcessingOptions=3");
              reader.setInput(propValue);
              reader.setValidate(true);
              reader.parse();
              if (reader.hasPath("$.[0]"))
              {
                  reader.setPath("$.[0]");
                  info.url = reader.getText();
              }
            }
        }

        return info;
    }

    /**
     * Decodes backslash escapes: one to three octal digits, n, r, t, b, f, backslash, both quotes,
     * and u followed by four hex digits; characters outside escapes are copied unchanged.
     */
    private static String unescape(String s)
    {
        StringBuilder buf = new StringBuilder(s.length());
        int i = 0;
        do
        {
            if(i >= s.length())
                break;
            char c = s.charAt(i);
            if(c == '\\')
            {
                char c2 = '\\';
                // A backslash at the very end is read as if followed by another backslash, so one
                // backslash is kept.
                if(i != s.length() - 1)
                    c2 = s.charAt(i + 1);
                if(c2 >= '0' && c2 <= '7')
                {
                    String octal = "" + c2;
                    // i moves onto each octal digit consumed, and the shared increment at the
                    // bottom steps past the last one. Example: backslash-101 followed by x yields
                    // the character with code 65, then x.
                    i++;
                    if(i < s.length() - 1 && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7')
                    {
                        octal += s.charAt(i + 1);
                        i++;
                        if(i < s.length() - 1 && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7')
                        {
                            octal += s.charAt(i + 1);
                            i++;
                        }
                    }
                    c = (char)Integer.parseInt(octal, 8);
                } else
                {  
                    // Toggle the char following the backslash
                    switch (c2)
                    {
                        case 'n':
                            c = '\n';
                            i++;
                            break;

                        case 'r':
                            c = '\r';
                            i++;
                            break;

                        case 't':
                            c = '\t';
                            i++;
                            break;

                        case 'b':
                            c = '\b';
                            i++;
                            break;

                        case 'f':
                            c = '\f';
                            i++;
                            break;

                        case '\\':
                            c = '\\';
                            i++;
                            break;

                        case '\''://single-quote:
                            c = '\'';
                            i++;
                            break;

                        case '"'://double-quote:
                            c = '"';
                            i++;
                            break;

                        case 'u':
                            //also support uFA11 hex
                            if (i < s.length() - 5)
                            {
                                String hex = "" + s.charAt(i + 2)
                                    + s.charAt(i + 3)
                                    + s.charAt(i + 4)
                                    + s.charAt(i + 5);
                                int code = Integer.parseInt(hex, 16);
                                buf.append(Character.toChars(code));
                                // Skips the backslash, the u and four hex digits; continue
                                // bypasses the shared append and increment, since toChars output
                                // is already in the buffer.
                                i = i + 6;
                                continue;
                            }
                            c = 'u';
                            i++;
                            break;

                        default:
                            // Keep the backslash and skip the
                            // following char.
                            i++;
                    }
                }
            }
            buf.append(c);
            i++;
        } while(true);
        return buf.toString();
    }
    
    public String recordDelimiter;
    public String fieldDelimiter;
    public String dateFormat;
    public String timeFormat;
    public String timestampFormat;
    public String binaryFormat;
    public String encoding;
    public boolean purge;
    public String type;
    public String nullIf;
    public String url;
}
