package DradaTix;

/** GETUTCDATE: the current timestamp in UTC. */
class GetUtcDateFunction extends DateTimeFunction {
    GetUtcDateFunction() {
        super("GETUTCDATE", java.sql.Types.TIMESTAMP, true);
    }
}
