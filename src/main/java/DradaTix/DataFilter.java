package DradaTix;

/** Filters signed data or attributes. */
interface DataFilter {
}
