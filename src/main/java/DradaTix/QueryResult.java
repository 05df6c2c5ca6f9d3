/*
 * Empty result type with no state or members of its own.
 */
package DradaTix;

public class QueryResult {
}
