/*
 * Base for objects that append text to a message buffer under a required lock object. It also
 * holds shared constants: CR/LF byte sequences, the platform line and file separators, and a
 * global lock switch. The static block turns useLocks off when the VM name is Dalvik. Each
 * instance picks its buffer mode from the default locale when it is built.
 */
package DradaTix;

import java.io.File;
import java.util.Locale;

public class SyncSupport {
	private static boolean isDalvik = false;

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final char[] EMPTY_CHARS = new char[0];

    public static final byte[] CR = new byte[1];

    public static final byte[] LF = new byte[1];
    
    public static final byte[] CRLF = new byte[2];

    public static final byte[] CRLF_CRLF = new byte[4];

    public static final String LINE_SEPARATOR;

    public static final byte[] LINE_SEPARATOR_BYTES;

    public static final String FILE_SEPARATOR;

    /**
     * Global switch read elsewhere; it starts as true and only the Dalvik check here turns it off.
     */
    public static boolean useLocks = true;
    
    static {
    	CR[0] = 13;
    	LF[0] = 10;
    	CRLF[0] = 13;
    	CRLF[1] = 10;
    	CRLF_CRLF[0] = 13;
    	CRLF_CRLF[1] = 10;
    	CRLF_CRLF[2] = 13;
    	CRLF_CRLF[3] = 10;
    	
        // Falls back to "\r\n" when the property is not set.
        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = StringUtils.toBytes(SyncSupport.LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;
        String vm = System.getProperty("java.vm.name");
        
        if( vm!=null && vm.equalsIgnoreCase("Dalvik") ){
        	// Disable lock for android
        	SyncSupport.useLocks = false;
        	SyncSupport.isDalvik = true;
        }
    }

    public boolean dirty = false;

    protected MessageBuffer buffer;

    protected ErrorCodeException lastError = null;

    protected ErrorCodeException pendingError = null;

    protected boolean failed = false;

    protected Object lock = null;

    public static boolean debugEnabled;


    protected boolean closing = false;

    static{
        debugEnabled = false;
    }

    /**
     * The buffer must exist before setBufferSize runs. A null lock throws code 202 before the mode
     * is set.
     */
    protected SyncSupport(Object lock){
        this.buffer = new MessageBuffer(false);
        this.setLock(lock);
        this.setBufferSize(this.detectLocale());
    }

    public void setLock(Object lock){
        if( lock==null ){
            throw new ErrorCodeException(202, "Synchronization object cannot be null.");
        }
        this.lock = lock;
    }

    /**
     * Locale.equals compares language, country and variant, so both JAPAN (ja_JP) and JAPANESE
     * (ja) must be listed. ja_JP gives 1 and en_US gives 0.
     */
    protected int detectLocale(){
        Locale locale = Locale.getDefault();
        return locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE) ? 1 : 0;
    }

    public void setReportErrors(boolean reportErrors) throws ErrorCodeException{
    }

    /**
     * The value is passed to the buffer as its mode, as the constructor does with detectLocale's 0
     * or 1.
     */
    public void setBufferSize(int size){
        this.buffer.setMode(size);
    }

    public void appendText(String value){
        this.buffer.append(value);
    }

}
