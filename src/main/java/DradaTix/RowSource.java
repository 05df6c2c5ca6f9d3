package DradaTix;

/** Rows offered to a loader. */
public class RowSource {
    private final ResultSet2 rows;

    public RowSource(ResultSet2 rows, SessionProperties settings) {
        this.rows = rows;
    }

    public ResultSet2 getRows() { return rows; }
}
