package DradaTix;

/** SYSDATETIME: the current timestamp. */
class SysDateTimeFunction extends DateTimeFunction {
    SysDateTimeFunction() {
        super("SYSDATETIME", java.sql.Types.TIMESTAMP, false);
    }
}
