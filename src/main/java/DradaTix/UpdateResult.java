package DradaTix;

/** The outcome of a DML operation. */
public class UpdateResult {
    public int rowCount;
}
