/*
 * Declares no members; instances carry no state of their own.
 */
package DradaTix;

public class DbContext {
}
