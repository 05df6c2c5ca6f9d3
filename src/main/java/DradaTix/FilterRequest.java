/*
 * Declares one accessor, returning the parsed statement this request carries.
 */
package DradaTix;

public interface FilterRequest {
    ParsedStatement getStatement();
}
