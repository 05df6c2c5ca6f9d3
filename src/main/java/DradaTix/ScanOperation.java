package DradaTix;

/** A scan of a table's rows and columns. */
public interface ScanOperation {
}
