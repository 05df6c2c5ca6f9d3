package DradaTix;

/** A GET command: the stage files it names go to a local directory. */
public class StageDescribeRequest extends AbstractNode {
    private final String command;

    public StageDescribeRequest(SessionContext context, String command) {
        super(context);
        // Trimmed so that leading blanks cannot make the first split word empty.
        this.command = command.trim();
    }

    /** The command as the service runs it. */
    public String getCommand() {
        return command;
    }

    /** The local directory of the command's file:// target (spaces split the words outside quotes only). */
    public String getLocalDirectory() {
        // Splits only at whitespace followed by an even number of quotes, so a quoted path with
        // spaces stays one word.
        String[] words = command.split("\\s+(?=([^']*'[^']*')*[^']*$)");
        String target = words.length > 2 ? words[2].replaceAll("^'|'$", "") : "";
        // The prefix is matched ignoring case; a target without it is returned unchanged.
        return target.regionMatches(true, 0, "file://", 0, 7) ? target.substring(7) : target;
    }

    @Override
    public String describe() {
        return command;
    }
}
