package DradaTix;

/** A PUT or GET command (an AbstractNode statement) to run on a session. */
public class FileTransferStatement extends StatementHandle {
    public FileTransferStatement(RequestConfig properties, SessionState session, ParsedStatement request) {
        super(request);
    }
}
