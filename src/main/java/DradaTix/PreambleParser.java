/*
 * Reads a Preamble XML fragment into authority code, version, timestamp and usage code fields,
 * choosing the paths by the record's format. Format 1 reads only the standardName and
 * standardVersion entries. Format 0 also reads the timestamp, and it maps GlobalUsageCode test to
 * 0 and production to 1. Construction fills defaults through the setters and then clears the
 * modified flag, so a fresh record starts unmodified.
 */
package DradaTix;

/**
 * PreambleParser parses a Preamble XML fragment.
 *
 */
public class PreambleParser extends XmlRecord
{
    private TextBuffer authorityCode = new TextBuffer();
    private TextBuffer version = new TextBuffer();
    private int usageCode = 0;
    private TextBuffer timestamp = new TextBuffer();
    private boolean valid = true;

    public PreambleParser(final Object key)
    {
        super(key, "Preamble");
        initDefaults();
    }

    protected void initDefaults()
    {
        try
        {
            setAuthorityCode("");
            setVersion("");
            setUsageCode(0);
            setTimestamp("");
        }
        catch(DriverException e)
        {
            //ignore this exception
        }
        finally
        {
            // Runs in finally so that the default-filling setters never leave the record marked
            // modified, even if one of them throws.
            super.resetModified();
        }
    }
    
    @Override
    protected void parse() throws DriverException
    {
        // Any format other than 0 or 1 reads nothing and keeps the current values.
        if(getFormat() == 1)
        {
            readValue(this.authorityCode,"/Preamble/standardName/GlobalAdministeringAuthorityCode", true);
            readValue(this.version,"/Preamble/standardVersion/VersionIdentifier", true);
        }
        else if (getFormat() == 0)
        {
            readValue(this.version,"/Preamble/VersionIdentifier", true);
            readValue(this.timestamp, "/Preamble/DateTimeStamp", true);
            readValue(this.authorityCode,"/Preamble/GlobalAdministeringAuthorityCode", true);
            
            // Read into a temporary buffer because the field is stored as a number, not as text.
            TextBuffer value = new TextBuffer();
            
            readValue(value, "/Preamble/GlobalUsageCode", true);
            
            if(value.equalsText("test"))
            {
                this.usageCode = 0;
            }
            else if(value.equalsText("production"))
            {
                this.usageCode = 1;
            }
            else
            {
                // Any other text, such as staging, ends parsing with error 3008.
                throw new DriverException(3008, "Unknown value for GlobalUsageCode.");
            }
        }
    }

    public boolean isValid()
    {
        return this.valid;
    }

    public void setValid(boolean value)
    {
        this.valid = value;
    }

    public void setAuthorityCode(final String value)
        throws DriverException
    {
        setValue(this.authorityCode, value);
    }

    public void setVersion(final String value)
        throws DriverException
    {
        setValue(this.version, value);
    }

    public void setUsageCode(final int value)
        throws DriverException
    {
        this.usageCode = value;
        // Sets the modified flag directly because the int field does not go through setValue.
        modified = true;
    }

    public void setTimestamp(final String value)
        throws DriverException
    {
        setValue(this.timestamp, value);
    }
}
