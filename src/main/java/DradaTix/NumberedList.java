package DradaTix;

import java.util.ArrayList;

/** A list of operands with an id. */
public class NumberedList extends ArrayList<Operand> {
    protected final int id;

    public NumberedList(int id) { this.id = id; }
}
