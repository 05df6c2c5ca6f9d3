package DradaTix;

/** How much of a statement the data source can run: all, part or none of it. */
public enum FilterStatus {
    Complete, Partial, None
}
