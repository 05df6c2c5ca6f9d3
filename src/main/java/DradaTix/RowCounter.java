package DradaTix;

/** Counts the rows a query has given. */
interface RowCounter {
    /**
     * The count comes back as an int.
     */
    int getCount();
}
