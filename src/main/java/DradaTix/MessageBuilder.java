package DradaTix;

/** An error description: code and message. */
public class MessageBuilder {
    final int code;
    final String message;

    public MessageBuilder(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
