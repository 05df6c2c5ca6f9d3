package DradaTix;

import java.util.concurrent.ConcurrentHashMap;

/** Session parameters a connection has already asked the service for, by name. */
public class ParameterCache extends ConcurrentHashMap<String, CachedParameter> {
}
