package DradaTix;

/** How a driver's connection settings may be used: restricted drivers take only their own settings. */
public class DriverSettings {
    public boolean restricted;
}
