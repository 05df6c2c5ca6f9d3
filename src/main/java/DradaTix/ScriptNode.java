/*
 * Declares no methods, so any class can implement it with no further obligations.
 */
package DradaTix;

public interface ScriptNode {
}
