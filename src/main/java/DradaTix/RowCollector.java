/*
 * Receives each parsed array through onArray and keeps the arrays in arrival order.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Keeps the rows JsonArrayParser reads. */
class RowCollector implements ArrayHandler {
    private final List<Vector> rows = new ArrayList<>();

    @Override
    public void onArray(Vector values) {
        // A shallow copy is stored, so later changes to the passed Vector leave the kept row
        // unchanged.
        rows.add(new Vector(values));
    }

    List<Vector> getRows() {
        return rows;
    }
}
