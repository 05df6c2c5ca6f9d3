package DradaTix;

/** SYSUTCDATETIME: the current timestamp in UTC. */
class SysUtcDateTimeFunction extends DateTimeFunction {
    SysUtcDateTimeFunction() {
        super("SYSUTCDATETIME", java.sql.Types.TIMESTAMP, true);
    }
}
