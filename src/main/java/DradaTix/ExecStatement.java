package DradaTix;

/** EXEC procedure ... */
public class ExecStatement extends SqlStatement {
    /**
     * Only the name is held; no arguments are kept here.
     */
    private final String procName;

    public ExecStatement(String procName) {
        this.procName = procName;
    }

    public String getProcName() { return procName; }
}
