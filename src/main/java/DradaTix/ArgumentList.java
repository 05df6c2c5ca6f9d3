package DradaTix;

import java.util.ArrayList;

/** The evaluated arguments of a function call. */
public class ArgumentList extends ArrayList<FunctionResult> {
}
