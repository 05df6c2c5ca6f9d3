package DradaTix;

import java.util.Properties;

/** A security context made from the server's properties and options, logging to the server's logger. */
class DefaultSecurityContext implements SecurityContext {
  final Properties properties;
  final ContextOptions options;
  final Object credentials;
  final EventLogger logger;

  DefaultSecurityContext(Properties properties, ContextOptions options, Object credentials, EventLogger logger) {
    this.properties = properties;
    this.options = options;
    this.credentials = credentials;
    this.logger = logger;
  }
}
