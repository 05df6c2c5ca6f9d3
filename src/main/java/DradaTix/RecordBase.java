/*
 * Abstract base type with no members of its own.
 */
package DradaTix;

public abstract class RecordBase {
}
