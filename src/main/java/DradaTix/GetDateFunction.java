package DradaTix;

/** GETDATE: the current timestamp. */
class GetDateFunction extends DateTimeFunction {
    GetDateFunction() {
        super("GETDATE", java.sql.Types.TIMESTAMP, false);
    }
}
