package DradaTix;

/** CURRENT_TIME: the current time. */
class CurrentTimeFunction extends DateTimeFunction {
    CurrentTimeFunction() {
        super("CURRENT_TIME", java.sql.Types.TIME, false);
    }
}
