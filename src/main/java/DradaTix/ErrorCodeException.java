/*
 * Runtime exception that carries an integer error code along with its message. When wrapping
 * another throwable, the code and message are taken from it if it is an ErrorCodeException.
 * Otherwise the code is 700 and the message is prefixed with "System error: ". Wrapping an
 * IOException with message "x" gives code 700 and toString "[700] System error: x".
 */
package DradaTix;

public class ErrorCodeException extends RuntimeException {

    private int errorCode = 0;

    public static String getMessageOf(Throwable t){
    	return t.getMessage();
    }
    
    private static int codeOf(Throwable t){
        if( t instanceof ErrorCodeException ){
            return ((ErrorCodeException)t).getErrorCode();
        }
        else{
            // 700 is the code given to any throwable that is not an ErrorCodeException.
            return 700;
        }
    }
    
    private static String messageOf(Throwable t){
        if( t instanceof ErrorCodeException ){
            return ((ErrorCodeException)t).getMessage();
        }
        
        return "System error: " + ErrorCodeException.getMessageOf(t);
    }

    public ErrorCodeException(Throwable cause, int code, String message){
        super( message, cause );
        this.errorCode = code;
    }
    
    public ErrorCodeException(int code, String message){
        this( null, code, message );
    }
    
    /**
     * A message-only exception gets code 0.
     */
    public ErrorCodeException(String message){
        this(0,message);
    }
    
    /**
     * Keeps the cause's code when the cause is an ErrorCodeException, else 700.
     */
    public ErrorCodeException(Throwable cause, String message){
        this( cause, ErrorCodeException.codeOf(cause), message );
    }
    
    
    public ErrorCodeException(Throwable cause){
        this(cause, ErrorCodeException.messageOf(cause));
    }
    
    public int getErrorCode(){
        return this.errorCode;
    }    
    
    @Override
    public String toString(){
        return "[" + this.getErrorCode() + "] " + this.getMessage();
    }
    
}
