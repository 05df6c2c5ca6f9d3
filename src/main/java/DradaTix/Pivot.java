package DradaTix;

/** A PIVOT or UNPIVOT clause, kept as its SQL text. */
public class Pivot {
    final boolean unpivot;
    final String text;

    public Pivot(boolean unpivot, String text) {
        this.unpivot = unpivot;
        this.text = text;
    }
}
