package DradaTix;

import java.util.Locale;

/**
 * The SessionSettings class holds values that our session wants to store between requests.
 */
public class SessionSettings
{
    private String name = null;
    private Class type;
    private Class elementType;
    private Boolean realDb;
    private boolean enabled;
    private Locale locale;
    private Locale defaultLocale;
    
    /**
	 * Get session setting name.
	 */
    public String getName(){
        return name;
    }
    
/**
	 * Set session setting name.
	 */
    public void setName(String newName){
       name = newName;
    }
    
    /**
	 * Get type of session setting.
	 */
    public Class getType(){
		return type;
	}
	
	/**
	 * Get element type of session setting.
	 */
    public Class getElementType(){
		return elementType;
	}
    
    /**
	 * Get locale for session.
	 */
    public Locale getLocale()
    {
        // An unset locale falls back to the JVM default on every call, so it follows later changes
        // to that default.
        if (locale == null) return Locale.getDefault();
        return locale;
    }
    
    /**
	 * Set locale for session.
	 */
    public void setLocale(Locale newLocale)
    {
        locale = newLocale;
    }
    
    /**
	 * Get default locale for session.
	 */
    public Locale getDefaultLocale()
    {
        // An unset default locale reads as Locale.US.
        if (defaultLocale == null) return Locale.US;
        return defaultLocale;
    }
    
    /**
	 * Set default locale for session.
	 */
    public void setDefaultLocale(Locale newLocale)
    {
        defaultLocale = newLocale;
    }
    
    /**
	 * Get real db value.
	 */
    public boolean isRealDb()
    {
    	// The RealDB environment variable is read once and cached. A case-insensitive "TRUE" gives
    	// true, and unset or any other value gives false.
    	if (realDb == null)
    	{
        	 realDb = StringUtils.equalsIgnoreCase(System.getenv("RealDB"), "TRUE");
    	}
        return realDb;
    }
    
    /**
	 * Set session setting enabled.
	 */
    public void setEnabled(boolean enable)
    {
    	enabled = enable;
    }
    
    /**
	 * Get session setting enabled.
	 */
    public boolean isEnabled()
    {
    	return enabled;
    }

}
