package DradaTix;

/** The kind of a parsed statement; SP is a stored procedure called by its name alone. */
public enum StatementType {
    UNKNOWN, SELECT, INSERT, UPDATE, DELETE, CALL, EXEC, SP
}
