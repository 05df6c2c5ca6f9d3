package DradaTix;

/** Text that doesn't follow its grammar. */
public class SyntaxException extends Exception {
    public SyntaxException(String message) {
        super(message);
    }
}
