package DradaTix;

/** CURRENT_DATE: the current date. */
class CurrentDateFunction extends DateTimeFunction {
    CurrentDateFunction() {
        super("CURRENT_DATE", java.sql.Types.DATE, false);
    }
}
