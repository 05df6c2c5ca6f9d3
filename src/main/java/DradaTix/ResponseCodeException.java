/*
 * A driver exception that always carries code 310 and the given message.
 */
package DradaTix;

class ResponseCodeException extends DriverException
{
    public ResponseCodeException(String message)
    {
        super(310, message);
    }
}
