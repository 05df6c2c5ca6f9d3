package DradaTix;

public class DriverSupport extends DriverBase {
}
