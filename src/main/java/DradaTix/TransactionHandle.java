/*
 * Declares no members, so an instance carries no state of its own.
 */
package DradaTix;

public class TransactionHandle {
}
