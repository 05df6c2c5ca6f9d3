/*
 * Empty class; it declares no fields or methods and carries no state.
 */
package DradaTix;

public class SessionHandle {
}
