package DradaTix;

import java.util.ArrayList;

public class ExpressionList<T> extends ArrayList<T> {
    /**
     * Takes an int, so it always removes by position, even where remove would pick remove(Object)
     * for a boxed argument.
     */
    public void removeAt(int index) { remove(index); }
}
