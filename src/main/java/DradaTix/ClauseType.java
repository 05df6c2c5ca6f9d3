/*
 * Kinds of query clause; ClauseErrors upper-cases the name into its messages.
 */
package DradaTix;

public enum ClauseType {
    SelectListItem, SubSelect, Join, Where, Grouping, OrderBy, Having
}
