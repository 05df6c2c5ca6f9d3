/*
 * Returns a java.sql.Timestamp of the current moment in the evaluation context's zone.
 */
package DradaTix;

/** CURRENT_TIMESTAMP: the current timestamp. */
class CurrentTimestampFunction extends DateTimeFunction {
    CurrentTimestampFunction() {
        super("CURRENT_TIMESTAMP", java.sql.Types.TIMESTAMP, false);
    }
}
