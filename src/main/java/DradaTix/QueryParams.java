package DradaTix;

import java.util.ArrayList;

/** Parameter values of a query, in order. */
public class QueryParams extends ArrayList<Object> {
}
