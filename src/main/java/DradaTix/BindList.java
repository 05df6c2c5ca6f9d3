package DradaTix;

import java.util.ArrayList;

/** The values bound to a statement's parameters, in order. */
public class BindList extends ArrayList<BindValue> {
}
