package DradaTix;

import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** The current date and time, in the context's zone or in UTC, as a timestamp, a date or a time. */
abstract class DateTimeFunction extends ScalarFunction {
    private final int type;
    private final boolean utc;

    DateTimeFunction(String name, int type, boolean utc) {
        super(name, type, 0, 0);
        this.type = type;
        this.utc = utc;
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        LocalDateTime now = LocalDateTime.now(utc ? ZoneOffset.UTC : context.getZone());
        return type == Types.DATE ? java.sql.Date.valueOf(now.toLocalDate())
                : type == Types.TIME ? java.sql.Time.valueOf(now.toLocalTime()) : java.sql.Timestamp.valueOf(now);
    }
}
