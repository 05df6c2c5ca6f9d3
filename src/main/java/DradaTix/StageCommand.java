package DradaTix;

/** A stage command the service runs as written: COPY, REMOVE, LIST, CREATE STAGE, DESCRIBE STAGE. */
public class StageCommand extends AbstractNode {
    private final String command;

    public StageCommand(String command, SessionContext context) {
        super(context);
        this.command = command.trim();
    }

    @Override
    public String describe() {
        return command;
    }
}
