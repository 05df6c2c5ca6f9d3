package DradaTix;

import java.time.ZoneId;

/**
 * The context an engine function is evaluated in: the session, whose Timezone setting (if any)
 * the date and time functions use.
 */
public class EvaluationContext {
    private final SessionInfo session;

    public EvaluationContext(SessionInfo session) {
        this.session = session;
    }

    public ZoneId getZone() {
        String zone = session instanceof DriverSession ? ((DriverSession) session).getProperty("Timezone") : null;
        return StringUtils.isNullOrEmpty(zone) ? ZoneId.systemDefault() : ZoneId.of(zone);
    }
}
