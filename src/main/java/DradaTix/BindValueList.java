package DradaTix;

import java.util.ArrayList;

/** The values bound to a statement's parameters. */
public class BindValueList extends ArrayList<BindValue> {
}
