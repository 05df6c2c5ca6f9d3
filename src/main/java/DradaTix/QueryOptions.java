package DradaTix;

import java.util.HashMap;

/** Options of one query, by name. */
public class QueryOptions extends HashMap<String, String> {
}
