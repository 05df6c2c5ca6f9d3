package DradaTix;

/** The native type of a data feed column and its sizes. */
public class DataFeedInfo {
    public String nativeType;
    public int length, precision, scale;
}
