package DradaTix;

/** A set of connection options; an option it doesn't know goes to the parent set, if any. */
public class ConnectionOptions {
  private final Object parent;

  public ConnectionOptions(Object dbParams, Object parent) {
    this.parent = parent;
  }

  protected String getOption(OptionRequest opt) throws DriverException {
    if (parent instanceof ConnectionOptions)
      return ((ConnectionOptions) parent).getOption(opt);
    throw new DriverException("Unknown option: " + opt.name + ".");
  }
}
